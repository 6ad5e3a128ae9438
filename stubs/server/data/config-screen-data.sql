-- Stands in for the data server's configuration (screen data additions): detour screens that
-- load from the cache, poll, refresh after a save, page by a swipe, open by a hot key, and a
-- recent-items list. IDs: screens and views 850-899, controls 8500-8999, entity 850.

INSERT INTO EntityConfig VALUES (850, 'Detour', 0, 'DetourID', 'Road', 0, 0, 'Detours', 'Detours', 0, 0);
-- The events list opens the board; the board's menu the rest ('l' the hot key of the log).
INSERT INTO MenuConfig VALUES (11, 1, 'Detours', 851, 851, NULL, 0, 0, 0, 850, 0);
INSERT INTO MenuConfig VALUES (851, 1, 'Detour Watch', 852, 852, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (851, 1, 'Detour Log', 853, 853, 'l', 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (851, 1, 'Detour Pages', 855, 855, NULL, 0, 0, 0, 3, 0);
INSERT INTO MenuConfig VALUES (851, 1, 'Detour Legs', 857, 860, NULL, 0, 0, 0, 4, 0);
INSERT INTO MenuConfig VALUES (851, 1, 'Recent Items', 856, 856, NULL, 0, 0, 0, 5, 0);
INSERT INTO MenuConfig VALUES (851, 21, 'Refresh', 0, 0, NULL, 0, 0, 0, 6, 0);
INSERT INTO MenuConfig VALUES (853, 1, 'Detour', 854, 854, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (854, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
-- CommandID 48 (More) with Gesture 4: a right-to-left swipe fetches the next page.
INSERT INTO MenuConfig VALUES (855, 48, 'More detours', 0, 0, NULL, 0, 4, 0, 1, 0);

-- 851 keeps 5 responses for an hour (CacheDepth, CacheAge); 857 is kept among the recent items;
-- ViewDropDownMode 1: its views by a dropdown.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, CacheDepth, CacheAge)
	VALUES (851, 'DetourBoard', 7, 850, 0, 'Detours', 0, 0, 1, 5, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (852, 'DetourWatch', 7, 850, 0, 'Detour Watch', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (853, 'DetourLog', 7, 850, 0, 'Detour Log', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (854, 'DetourForm', 1, 850, 0, 'Detour', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (855, 'DetourPages', 7, 850, 0, 'Detour Pages', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (856, 'RecentItems', 7, 850, 0, 'Recent Items', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, AddToRecentStack, ViewDropDownMode)
	VALUES (857, 'DetourLegs', 7, 850, 0, 'Detour Legs', 0, 0, 1, 1, 1);

-- CacheType: 0 manual refresh (cached data first), 1 always asks, 2 auto-poll every
-- PollingInterval seconds. RecentlyViewedItemList 1: the recent items, kept on the device.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, PollingInterval, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, RecentlyViewedItemList)
	VALUES (851, 851, 'DetourBoard', 'Board', 1, 0, 0, 1, 0, 2, 'No detours.', 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, PollingInterval, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, RecentlyViewedItemList)
	VALUES (852, 852, 'DetourWatch', 'Watch', 1, 2, 1, 1, 0, 2, 'No detours.', 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, PollingInterval, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, RecentlyViewedItemList)
	VALUES (853, 853, 'DetourLog', 'Log', 1, 0, 0, 1, 0, 2, 'No detours.', 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, PollingInterval, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, RecentlyViewedItemList)
	VALUES (854, 854, 'DetourForm', 'Detour', 1, 1, 0, 0, 0, 2, NULL, 0, 0);
-- ExtendedDataMode 4 (rows shown whole): the list itself takes the swipe (a plain list sits in a
-- horizontal scroller, which takes sideways moves).
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, PollingInterval, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, UploadMode, EmptyDataText, EnableGps, RecentlyViewedItemList)
	VALUES (855, 855, 'DetourPages', 'Pages', 1, 1, 0, 1, 4, 4, 2, 'No detours.', 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, PollingInterval, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, UploadMode, EmptyDataText, EnableGps, RecentlyViewedItemList)
	VALUES (856, 856, 'RecentItems', 'Recent', 1, 1, 0, 0, 4, 4, 2, 'Nothing opened lately.', 0, 1);
-- 860-871: the twelve legs of screen 857.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	WITH RECURSIVE leg(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM leg WHERE n < 12)
	SELECT 859 + n, 857, 'DetourLeg' || n, 'Leg ' || n, n, 1, 0, 0, 2, 'No detours.', 0 FROM leg;

INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8511, 851, 'DetourID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8512, 851, 'Road', 'Road', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8513, 851, 'Status', 'Status', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8521, 852, 'DetourID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8522, 852, 'Road', 'Road', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8523, 852, 'Status', 'Status', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8531, 853, 'DetourID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8532, 853, 'Road', 'Road', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8533, 853, 'Status', 'Status', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8541, 854, 'DetourID', 'ID', 7, 1, 1, 0, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8542, 854, 'Road', 'Road', 7, 1, 2, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8543, 854, 'Status', 'Status', 7, 1, 3, 1, 1, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8551, 855, 'DetourID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8552, 855, 'Road', 'Road', 7, 1, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8553, 855, 'NextID', 'Next', 0, 0, 3, 0, 0, 0);
-- The recent items' columns: their title, their view, when opened (newest first).
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8561, 856, 'RVI_TITLE_TEXT', 'Opened', 7, 1, 1, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8562, 856, 'RVI_SUBTITLE', 'View', 7, 1, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8563, 856, 'RVI_ACCESS_DATE', 'When', 0, 0, 3, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel)
	WITH RECURSIVE leg(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM leg WHERE n < 12)
	SELECT 8600 + 2 * n, 859 + n, 'DetourID', 'ID', 0, 0, 1, 0, 0, 0 FROM leg
	UNION ALL SELECT 8601 + 2 * n, 859 + n, 'Road', 'Road', 0, 0, 2, 1, 0, 0 FROM leg;
