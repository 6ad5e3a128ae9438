-- Stands in for the data server's configuration: the tables of PyxisConfig.db that the stand-in
-- server sends from mpc_getConfig.aspx. The server adds the DateTime table (one row a table)
-- when it builds the file. In a Bytecode column, luac('path') compiles a Lua source file of
-- this folder to Lua 5.1 bytecode.
-- The app: a startup list of traffic events (screen 11, view 21); a tap on a row opens the
-- event's form (screen 12, view 22).

CREATE TABLE AppPropertyConfig (PropertyID INTEGER PRIMARY KEY, PropertyValue TEXT);
INSERT INTO AppPropertyConfig VALUES (-1, 'NY511 Traffic');
INSERT INTO AppPropertyConfig VALUES (124, '0');
INSERT INTO AppPropertyConfig VALUES (131, '0');
INSERT INTO AppPropertyConfig VALUES (133, '0');
INSERT INTO AppPropertyConfig VALUES (259, '0');

CREATE TABLE EntityConfig (EntityID INTEGER PRIMARY KEY, DisplayName TEXT, BatchDownload INTEGER,
	PrimaryColumn TEXT, NameColumn TEXT, IsCalendar INTEGER, ClientImageID INTEGER,
	PluralEntityName TEXT, TableName TEXT, ParentEntityID INTEGER, ChildEntityID INTEGER);
INSERT INTO EntityConfig VALUES (11, 'Traffic Event', 0, 'EventID', 'Title', 0, 0, 'Traffic Events', 'TrafficEvents', 0, 0);

CREATE TABLE ScreenConfig (ScreenID INTEGER PRIMARY KEY, ScreenName TEXT, ScreenType INTEGER,
	EntityID INTEGER, ParentEntityID INTEGER, MenuAlias TEXT, MenuItemImageID INTEGER,
	IsStartupScreen INTEGER, DataBehavior INTEGER, EditMode INTEGER, AddToBackStack INTEGER,
	AddToRecentStack INTEGER, RotationLock INTEGER, PopoverScreenWidth INTEGER,
	MaxPopoverScreenHeight INTEGER, AuthTimeout INTEGER, AlternateRowColors INTEGER,
	BatchDownload INTEGER, CacheAge INTEGER, CacheDepth INTEGER, CacheRefresh INTEGER,
	ComparePrefillMode INTEGER, DisplayQuickFind INTEGER, FindAcrossTerritories INTEGER,
	GroupListLabel TEXT, HorizontalIndicators INTEGER, QuickFindLabel TEXT, FindBehavior INTEGER,
	StartupLoad INTEGER, VerticalIndicator INTEGER, ViewDropDownMode INTEGER, ViewListLabel TEXT,
	AdditionalColumnID TEXT, GroupDropDownMode INTEGER, PersistCache INTEGER, SmartCaching INTEGER,
	GraphicalNavBarMode INTEGER, HideTitleBar INTEGER, ShowEntityIcon INTEGER, TitleStyleID INTEGER,
	StatusStyleID INTEGER, LocalSearchMode INTEGER, DisplayAsPopup INTEGER, MarkAsRead INTEGER,
	ScreenStyleID INTEGER, EnableSaveUnconditionally INTEGER, GlobalSearchMode INTEGER,
	IsAuthenticationScreen INTEGER, AuthenticationScreenID INTEGER, ViewSelectorStyleID INTEGER,
	ShowViewDropdownOnAlternate INTEGER, ShowGlobalSearchOnAlternate INTEGER,
	ShowQuickFindOnAlternate INTEGER, PortraitBackgroundImageID INTEGER,
	LandscapeBackgroundImageID INTEGER, BackgroundImageMode INTEGER, ShowRowCount INTEGER);
-- ScreenType: 7 LIST, 1 FORM. DataBehavior 0: data from the server.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (11, 'TrafficEvents', 7, 11, 0, 'Traffic Events', 1, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (12, 'EventDetail', 1, 11, 0, 'Event Details', 0, 0, 1);

CREATE TABLE ViewConfig (ViewID INTEGER PRIMARY KEY, ScreenID INTEGER, ViewName TEXT,
	DisplayName TEXT, ViewOrder INTEGER, QueryFirst INTEGER, CacheType INTEGER,
	PollingInterval INTEGER, ShortName TEXT, IsPredCaching INTEGER, HasAggregateFormula INTEGER,
	FrozenColumnCount INTEGER, ChangeDetection INTEGER, LabelWidth INTEGER, AutoDrilldown INTEGER,
	NumberOfRowsOnView INTEGER, ColumnPadding INTEGER, RowPadding INTEGER, ShowHeaderRow INTEGER,
	ExtendedDataMode INTEGER, SearchResult INTEGER, ShowExtendedDataOnly INTEGER,
	OnLoadScriptID INTEGER, OnSaveScriptID INTEGER, GraphType INTEGER, UploadMode INTEGER,
	WaitingText TEXT, QueueUploadText TEXT, DisplayListViews INTEGER, ConfirmText TEXT,
	ExtendedDataModeRotated INTEGER, TouchExtendedDataMode INTEGER, ForcedFieldCount INTEGER,
	AlternateViewID TEXT, AlternateScreenID TEXT, SavePromptText TEXT, DrilldownBehavior INTEGER,
	GroupByFirstSort INTEGER, MoreMenuStyleID INTEGER, EmptyDataText TEXT,
	RowSeparatorColor INTEGER, RecentlyViewedItemList INTEGER, EnableGps INTEGER,
	GpsWaitMessage TEXT, GpsErrorMessage TEXT, GpsWaitTime INTEGER, GpsStaleTime INTEGER,
	ClientSideSQL TEXT, OnRowWillAddScriptID INTEGER, OnRowWasAddedScriptID INTEGER,
	OnRowWillDeleteScriptID INTEGER, OnRowWasDeletedScriptID INTEGER);
-- CacheType 1: always asks the server. ExtendedDataMode 0: LIST. UploadMode 2: synchronous.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (21, 11, 'EventList', 'Traffic Events', 1, 1, 1, 0, 2, 'No traffic events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (22, 12, 'EventDetail', 'Event Details', 1, 1, 0, 0, 2, 'This event is no longer listed.', 0);

CREATE TABLE ControlConfig (ControlID INTEGER PRIMARY KEY, ViewID INTEGER, ControlName TEXT,
	Label TEXT, Type INTEGER, Pane INTEGER, ControlOrder INTEGER, Visible INTEGER, Editable INTEGER,
	ShowLabel INTEGER, SectionControlID INTEGER, InputMask TEXT, MaxLength INTEGER, StyleID INTEGER,
	FindField INTEGER, Width INTEGER, DeviceCalendarMapping INTEGER, CallActivityPrefill TEXT,
	EmailActivityPrefill TEXT, ParentControlID INTEGER, Justification INTEGER,
	SendOnUpload INTEGER, UploadDefault TEXT, HideControlsWithNoValue INTEGER,
	LaunchScreenID INTEGER, LaunchViewID INTEGER, DefaultImageID INTEGER, OnFocusScriptID INTEGER,
	OnUnFocusScriptID INTEGER, OnChangeScriptID INTEGER, Focusable INTEGER, MinValue TEXT,
	MaxValue TEXT, RollOverImageID INTEGER, HintText TEXT, LabelStyleID INTEGER,
	TransitionStyle INTEGER, StickyHeader INTEGER, OnClickBehavior INTEGER,
	TargetScreenHostID INTEGER, RolloverStyleID INTEGER, RolloverLabelStyleID INTEGER,
	BackGroundImageMode INTEGER, FramePadding TEXT, ScaleType INTEGER, MpFormat TEXT,
	IsFindResultsScreenHost INTEGER, IsStickyHeaderValue INTEGER);
-- Type: 0 list column, 7 edit field, 18 image. Pane: 0 list, 1 form. Editable 0: read only.
-- ShowLabel 1: label beside the value. The list's columns are the list controls, in order;
-- Visible 0 hides EventID, the key a tap on a row passes to the form.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (101, 21, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (102, 21, 'Title', 'Event', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (103, 21, 'Road', 'Road', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (104, 21, 'Severity', 'Severity', 0, 0, 4, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (111, 22, 'EventID', 'ID', 0, 1, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (112, 22, 'Title', 'Event', 7, 1, 2, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (113, 22, 'Road', 'Road', 7, 1, 3, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (114, 22, 'Severity', 'Severity', 7, 1, 4, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (115, 22, 'Description', 'Details', 7, 1, 5, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (116, 22, 'Latitude', 'Latitude', 7, 1, 6, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (117, 22, 'Longitude', 'Longitude', 7, 1, 7, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (118, 22, 'Camera', 'Camera', 18, 1, 8, 1, 0, 1);

CREATE TABLE MenuConfig (ScreenID INTEGER, CommandID INTEGER, MenuAlias TEXT, TargetScreenID INTEGER,
	TargetViewID INTEGER, HotKey TEXT, IsDefault INTEGER, Gesture INTEGER, MenuItemImageID INTEGER,
	MenuItemOrder INTEGER, TransitionStyle INTEGER);
-- CommandID 1: navigate. Gesture 1: a tap on a row (the drill-down).
INSERT INTO MenuConfig VALUES (11, 1, 'Details', 12, 22, NULL, 1, 1, 0, 1, 0);
