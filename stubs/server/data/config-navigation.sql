-- Stands in for the data server's configuration (navigation additions): screens reached by menus,
-- a screen of views for each view selector, the list display modes, a form hosting sub-screens.
-- IDs: screens and views 800-899, controls 8000-8999, styles 800-.

-- Screen 11's options menu opens the screens below (CommandID 1: navigate, Gesture 0: menu
-- only); a hot key opens the first. The system menu (ScreenID 0) leads back to the events list.
INSERT INTO MenuConfig VALUES (11, 1, 'Event Views', 801, 0, 'v', 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Gallery', 802, 0, NULL, 0, 0, 0, 3, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Road Strip', 803, 0, NULL, 0, 0, 0, 4, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'All Events', 804, 0, NULL, 0, 0, 0, 5, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Event Desk', 805, 0, NULL, 0, 0, 0, 6, 0);
INSERT INTO MenuConfig VALUES (0, 1, 'Traffic Events', 11, 21, NULL, 0, 0, 0, 9, 0);
-- CommandID 48: the "More" button of screen 804's paged list.
INSERT INTO MenuConfig VALUES (804, 48, 'More events', 0, 0, NULL, 0, 0, 0, 1, 0);
-- A row of the hosted list (screen 806) drives the hosted detail.
INSERT INTO MenuConfig VALUES (806, 1, 'Details', 807, 810, NULL, 1, 1, 0, 1, 0);

-- Entity 801: the desk, a form of no record of its own (no key).
INSERT INTO EntityConfig VALUES (801, 'Event Desk', 0, NULL, NULL, 0, 0, 'Event Desks', NULL, 0, 0);

-- ViewDropDownMode: 1 dropdown, 2 tabs, 3 horizontal, 5 bubble. ScreenStyleID 800 styles 803.
-- DataBehavior 3: no data (the desk).
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode, ScreenStyleID)
	VALUES (801, 'EventViews', 7, 11, 0, 'Event Views', 0, 0, 1, 2, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode, ScreenStyleID)
	VALUES (802, 'EventGallery', 7, 11, 0, 'Gallery', 0, 0, 1, 1, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode, ScreenStyleID)
	VALUES (803, 'EventStrip', 7, 11, 0, 'Road Strip', 0, 0, 1, 3, 800);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode, ScreenStyleID)
	VALUES (804, 'AllEvents', 7, 11, 0, 'All Events', 0, 0, 1, 5, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode, ScreenStyleID)
	VALUES (805, 'EventDesk', 1, 801, 0, 'Event Desk', 0, 3, 1, 0, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode, ScreenStyleID)
	VALUES (806, 'DeskList', 7, 11, 0, 'Desk List', 0, 0, 0, 0, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode, ScreenStyleID)
	VALUES (807, 'DeskDetail', 1, 11, 0, 'Desk Detail', 0, 0, 0, 0, 0);

-- ExtendedDataMode / TouchExtendedDataMode: 0 list, 5 grid, 8 carousel, 12 horizontal strip,
-- 18 card stack. GraphType 2: bar chart. CacheType 1: always asks the server. ColumnPadding: the
-- strip's space between rows; the card stack's inset (dp each side), which keeps its cards
-- narrower than the stack: a card as wide as the stack gets an overlap spacing of minus its
-- width, and the stack then never fills its width.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (801, 801, 'ViewsList', 'List', 1, 1, 1, 0, 0, 0, 2, 'No events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (802, 801, 'ViewsGrid', 'Grid', 2, 1, 1, 5, 5, 0, 2, 'No events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (803, 802, 'GalleryCarousel', 'Carousel', 1, 1, 0, 8, 8, 0, 2, 'No events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps, ColumnPadding)
	VALUES (804, 802, 'GalleryCards', 'Cards', 2, 1, 0, 18, 18, 0, 2, 'No events.', 0, 80);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps, ColumnPadding)
	VALUES (805, 803, 'StripEvents', 'Strip', 1, 1, 0, 12, 12, 0, 2, 'No events.', 0, 16);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (806, 803, 'StripChart', 'Chart', 2, 1, 0, 0, 0, 2, 2, 'No events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (807, 804, 'AllPaged', 'All', 1, 1, 1, 0, 0, 0, 2, 'No events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (808, 804, 'AllClosed', 'Closed', 2, 1, 1, 0, 0, 0, 2, 'No closed events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (809, 806, 'DeskList', 'Events', 1, 1, 0, 0, 0, 0, 2, 'No events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (810, 807, 'DeskDetail', 'Event', 1, 1, 0, 0, 0, 0, 2, 'Pick an event.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (811, 805, 'Desk', 'Event Desk', 1, 1, 0, 0, 0, 0, 2, NULL, 0);

-- Columns of the lists (Type 0, Pane 0); Type 18 is the carousel's picture. Width in pixels.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8001, 801, 'EventID', 'ID', 0, 0, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8002, 801, 'Title', 'Event', 0, 0, 2, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8003, 801, 'Severity', 'Severity', 0, 0, 3, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8011, 802, 'EventID', 'ID', 0, 0, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8012, 802, 'Road', 'Road', 0, 0, 2, 1, 0, 0, 150);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8013, 802, 'EventType', 'Type', 0, 0, 3, 1, 0, 0, 90);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8014, 802, 'Severity', 'Severity', 0, 0, 4, 1, 0, 0, 70);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8021, 803, 'CarouselImage', 'Camera', 18, 0, 1, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8022, 803, 'Title', 'Event', 0, 0, 2, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8023, 803, 'EventID', 'ID', 0, 0, 3, 0, 0, 0, 0);
-- The cards (804) and the strip (805) are rows that lay out form controls (Pane 1, read-only edit
-- fields), not list columns.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8031, 804, 'EventID', 'ID', 7, 1, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8032, 804, 'Title', 'Event', 7, 1, 2, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8033, 804, 'Road', 'Road', 7, 1, 3, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8041, 805, 'EventID', 'ID', 7, 1, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8042, 805, 'Road', 'Road', 7, 1, 2, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8043, 805, 'Severity', 'Severity', 7, 1, 3, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8051, 806, 'Severity', 'Severity', 0, 0, 1, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8052, 806, 'Events', 'Events', 0, 0, 2, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8061, 807, 'EventID', 'ID', 0, 0, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8062, 807, 'Title', 'Event', 0, 0, 2, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8063, 807, 'NextID', 'Next', 0, 0, 3, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8071, 808, 'EventID', 'ID', 0, 0, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8072, 808, 'Title', 'Event', 0, 0, 2, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8081, 809, 'EventID', 'ID', 0, 0, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8082, 809, 'Road', 'Road', 0, 0, 2, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8091, 810, 'EventID', 'ID', 0, 1, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8092, 810, 'Title', 'Event', 7, 1, 2, 1, 0, 1, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8093, 810, 'Description', 'Details', 7, 1, 3, 1, 0, 1, 0);
-- The desk: a button (Type 19, Editable 1 so it takes taps, OnClickBehavior 1: navigate) to the views screen, a hosted list
-- (Type 20) whose taps go to the host 8103, and the hosted detail 8103.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, LaunchScreenID, LaunchViewID, OnClickBehavior, TargetScreenHostID, Width)
	VALUES (8101, 811, 'OpenViews', 'Event Views', 19, 1, 1, 1, 1, 0, 801, 801, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, LaunchScreenID, LaunchViewID, OnClickBehavior, TargetScreenHostID, Width)
	VALUES (8102, 811, 'DeskList', 'Events', 20, 1, 2, 1, 0, 0, 806, 809, 0, 8103, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, LaunchScreenID, LaunchViewID, OnClickBehavior, TargetScreenHostID, Width)
	VALUES (8103, 811, 'DeskDetail', 'Event', 20, 1, 3, 1, 0, 0, 807, 810, 0, 0, 0);

-- Styles: white bold text on dark blue, 8 px padding.
CREATE TABLE IF NOT EXISTS StyleConfig (StyleID INTEGER PRIMARY KEY, FontPoint INTEGER, FontBold INTEGER,
	FontItalic INTEGER, FontUnderline INTEGER, FontColor INTEGER, FontFamily TEXT, BackgroundColor INTEGER,
	BackgroundColor2 INTEGER, BorderStyle INTEGER, BorderColor INTEGER, Padding TEXT, StyleName TEXT);
INSERT INTO StyleConfig VALUES (800, 14, 1, 0, 0, -1, NULL, -16763956, -16763956, 0, 0, '8,8,8,8', 'StripStyle');

-- The nav bar (shown only where app property 133 is on; the base config keeps it off): tabs of
-- the events list and of the views screen, each with its selected icon and a shared unselected
-- one (24x24 PNGs). The gallery (802) never shows the bar (GraphicalNavBarMode 2).
CREATE TABLE GraphicalNavConfig (ScreenID INTEGER, ViewID INTEGER, DisplayName TEXT PRIMARY KEY,
	SelectedIconID INTEGER, UnselectedIconID INTEGER);
INSERT INTO GraphicalNavConfig VALUES (11, 21, 'Events', 801, 802);
INSERT INTO GraphicalNavConfig VALUES (801, 801, 'Views', 803, 802);
CREATE TABLE IF NOT EXISTS BinaryResourceConfig (ResourceID INTEGER PRIMARY KEY, ResourceData BLOB);
INSERT INTO BinaryResourceConfig VALUES (801, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf000000254944415478da63d0a01260183568400dfadfc340108d1a346ad0a841941b345a1e0d7a830025baa8c03bb3800b0000000049454e44ae426082');
INSERT INTO BinaryResourceConfig VALUES (802, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf000000234944415478da63d0a01260183568400daa20028c1a346ad0a841941b345a1e0d7a8300340e95108afd8bc10000000049454e44ae426082');
INSERT INTO BinaryResourceConfig VALUES (803, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf000000254944415478da63d0a01260183568400d62a8f84f108d1a346ad0a841941b345a1e0d7a830085829d806e538f600000000049454e44ae426082');
UPDATE ScreenConfig SET GraphicalNavBarMode = 2 WHERE ScreenID = 802;

-- A row of the views list opens the event's note (808), a form that asks to save when left changed.
INSERT INTO MenuConfig VALUES (801, 1, 'Note', 808, 812, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (808, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (808, 'EventNote', 1, 11, 0, 'Note', 0, 0, 1);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, SavePromptText)
	VALUES (812, 808, 'EventNote', 'Note', 1, 1, 0, 0, 1, NULL, 0, 'Save your changes?');
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8111, 812, 'EventID', 'ID', 7, 1, 1, 0, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8112, 812, 'Title', 'Event', 7, 1, 2, 1, 1, 1);

-- A trail deeper than the back stack (property 47) holds: views, gallery, strip, all events.
INSERT INTO MenuConfig VALUES (801, 1, 'Gallery', 802, 0, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (802, 1, 'Road Strip', 803, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (803, 1, 'All Events', 804, 0, NULL, 0, 0, 0, 1, 0);

-- Road conditions (entity 802, records-navigation.sql): a list that keeps what it shows until
-- Refresh (CacheType 0: manual refresh), and a form whose save changes the server's record.
INSERT INTO EntityConfig VALUES (802, 'Road Condition', 0, 'RoadID', 'Road', 0, 0, 'Road Conditions', 'RoadConditions', 0, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Road Conditions', 809, 0, NULL, 0, 0, 0, 7, 0);
INSERT INTO MenuConfig VALUES (809, 1, 'Condition', 810, 814, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (809, 21, 'Refresh', 0, 0, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (810, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (809, 'RoadConditions', 7, 802, 0, 'Road Conditions', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (810, 'RoadCondition', 1, 802, 0, 'Condition', 0, 0, 1);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (813, 809, 'RoadConditions', 'Conditions', 1, 0, 1, 0, 2, 'No roads.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (814, 810, 'RoadCondition', 'Condition', 1, 1, 0, 0, 1, NULL, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8121, 813, 'RoadID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8122, 813, 'Road', 'Road', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8123, 813, 'Condition', 'Condition', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8131, 814, 'RoadID', 'ID', 7, 1, 1, 0, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8132, 814, 'Road', 'Road', 7, 1, 2, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (8133, 814, 'Condition', 'Condition', 7, 1, 3, 1, 1, 1);

-- A third view of the gallery, a plain list, picked by its dropdown.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, GraphType, UploadMode, EmptyDataText, EnableGps)
	VALUES (815, 802, 'GalleryList', 'List', 3, 1, 1, 0, 0, 0, 2, 'No events.', 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8141, 815, 'EventID', 'ID', 0, 0, 1, 0, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, Width) VALUES (8142, 815, 'Road', 'Road', 0, 0, 2, 1, 0, 0, 0);
