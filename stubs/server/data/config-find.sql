-- Stands in for the data server's configuration (after config.sql): finding events.
-- Screen 1001 lists events in two views picked from a drop-down: all of them, and the events a find returns (the
-- search-result view: choosing it opens the find form, screen 1002, first). Screen 1003 lists every active event with a
-- quick-find bar that narrows the shown rows, and the global search bar: its targets (prop 178
-- = 2, all or one screen) are the global-search result screen 1004 (ScreenType 18) and the list
-- it hosts, 1005, whose find field (Road, screen 1006) looks roads up on the list 1007 for
-- suggestions. The startup list's menu opens 1001 and 1003.

-- 177 stays unset (global search off on the screens that follow the app's default); 178-179
-- and 203 set the picker, the title of the all-screens target and its hint.
INSERT INTO AppPropertyConfig VALUES (178, '2');
INSERT INTO AppPropertyConfig VALUES (179, 'All');
INSERT INTO AppPropertyConfig VALUES (203, 'Search events by road');

INSERT INTO EntityConfig VALUES (1000, 'Road', 0, 'Road', 'Road', 0, 0, 'Roads', 'TrafficEvents', 0, 0);

-- ScreenType: 7 LIST, 6 FIND, 18 GLOBAL_SEARCH_RESULT. DataBehavior 3: no data.
-- LocalSearchMode 2: quick find on all fields. GlobalSearchMode 1: show the global search bar.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode)
	VALUES (1001, 'FoundEvents', 7, 11, 0, 'Find Events', 0, 0, 1, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1002, 'EventFind', 6, 11, 0, 'Find Events', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, DisplayQuickFind, LocalSearchMode, GlobalSearchMode)
	VALUES (1003, 'BrowseEvents', 7, 11, 0, 'Browse Events', 0, 0, 1, 1, 2, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, GlobalSearchMode)
	VALUES (1004, 'SearchResults', 18, 11, 0, 'Search Results', 0, 3, 1, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1005, 'EventsOnRoad', 7, 11, 0, 'Events', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1006, 'RoadFind', 6, 11, 0, 'Find by Road', 0, 3, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1007, 'Roads', 7, 1000, 0, 'Roads', 0, 0, 1);

-- SearchResult 1: the view find results open in.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, SearchResult)
	VALUES (1001, 1001, 'FoundEvents', 'Found Events', 2, 1, 1, 0, 2, 'No matching events.', 0, 1);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, SearchResult)
	VALUES (1008, 1001, 'AllEvents', 'All Events', 1, 1, 1, 0, 2, 'No traffic events.', 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps, SearchResult)
	VALUES (1002, 1002, 'EventFind', 'Find Events', 1, 1, 0, 0, 2, 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, SearchResult)
	VALUES (1003, 1003, 'BrowseEvents', 'Browse Events', 1, 1, 1, 0, 2, 'No traffic events.', 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps, SearchResult)
	VALUES (1004, 1004, 'SearchResults', 'Search Results', 1, 1, 0, 0, 2, 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, SearchResult)
	VALUES (1005, 1005, 'EventsOnRoad', 'Events', 1, 1, 1, 0, 2, 'No events on that road.', 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps, SearchResult)
	VALUES (1006, 1006, 'RoadFind', 'Find by Road', 1, 1, 0, 0, 2, 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps, SearchResult)
	VALUES (1007, 1007, 'Roads', 'Roads', 1, 1, 1, 0, 2, 0, 0);

-- Pane 1: the form (a find form shows its form pane). FindField 1: the field quick finds and suggestions search on. Type 19
-- button with OnClickBehavior 9 (find) and its target list; Type 20 hosts a screen.
-- The Road field of 1006 (LaunchScreenID/ViewID 1007) looks roads up: suggestions.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10001, 1001, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10002, 1001, 'Title', 'Event', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10003, 1001, 'Severity', 'Severity', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10081, 1008, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10082, 1008, 'Title', 'Event', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10083, 1008, 'Severity', 'Severity', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, FindField) VALUES (10021, 1002, 'Road', 'Road', 7, 1, 1, 1, 1, 1, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, FindField) VALUES (10022, 1002, 'Severity', 'Severity', 7, 1, 2, 1, 1, 1, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, OnClickBehavior, LaunchScreenID, LaunchViewID) VALUES (10023, 1002, 'FindButton', 'Find', 19, 1, 3, 1, 1, 0, 9, 1001, 1001);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10031, 1003, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10032, 1003, 'Title', 'Event', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10033, 1003, 'Road', 'Road', 0, 0, 3, 1, 0, 0);
-- The result screen's list (MinValue: its height, a percentage of the screen's height left) fills the screen.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, LaunchScreenID, LaunchViewID, MinValue) VALUES (10041, 1004, 'Events', 'Events', 20, 1, 1, 1, 0, 1, 1005, 1005, '100');
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10051, 1005, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10052, 1005, 'Title', 'Event', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, FindField, LaunchScreenID, LaunchViewID) VALUES (10061, 1006, 'Road', 'Road', 7, 1, 1, 1, 1, 1, 1, 1007, 1007);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (10071, 1007, 'Road', 'Road', 0, 0, 1, 1, 0, 0);

-- CommandID 1: navigate (Gesture 1: a tap on a row). A list's navigation to a FIND screen makes
-- that screen its find form. The roads lookup finds with the form of 1002 (its find field Road).
INSERT INTO MenuConfig VALUES (11, 1, 'Find Events', 1001, 1008, NULL, 0, 0, 0, 1001, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Browse Events', 1003, 1003, NULL, 0, 0, 0, 1002, 0);
INSERT INTO MenuConfig VALUES (1001, 1, 'Find', 1002, 1002, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1001, 1, 'Details', 12, 22, NULL, 1, 1, 0, 2, 0);
INSERT INTO MenuConfig VALUES (1003, 1, 'Details', 12, 22, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1005, 1, 'Find by Road', 1006, 1006, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1005, 1, 'Details', 12, 22, NULL, 1, 1, 0, 2, 0);
INSERT INTO MenuConfig VALUES (1007, 1, 'Find', 1002, 1002, NULL, 0, 0, 0, 1, 0);
