-- Stands in for the data server's configuration of scripts: configured Lua scripts (source in
-- lua/, compiled to Lua 5.1 bytecode by luac()) hooked to a scripted note form.
-- Screen 11's menu opens the form that adds a note (screen 1300, view 1300), the script log
-- (screen 1302), a find screen (1303) and an item list (1304, whose list builder hosts screen
-- 1301); the note form's menu saves it. An add screen's list builder adds its first row as it
-- opens, which runs the row scripts, so it is not on the note form, whose OnLoad script would
-- then be dropped. The engine drops a script while another runs, and the note form's focus
-- scripts run as it is left, so the find and item list screens open from screen 11.

CREATE TABLE IF NOT EXISTS GlobalScriptConfig (GlobalScriptIntID INTEGER PRIMARY KEY, DisplayName TEXT, Bytecode BLOB);
CREATE TABLE IF NOT EXISTS EventScriptConfig (EventScriptIntID INTEGER PRIMARY KEY, Bytecode BLOB);
INSERT INTO GlobalScriptConfig VALUES (1300, 'RememberStart', luac('lua/global.lua'));
INSERT INTO EventScriptConfig VALUES (1301, luac('lua/note-load.lua'));
INSERT INTO EventScriptConfig VALUES (1302, luac('lua/note-save.lua'));
INSERT INTO EventScriptConfig VALUES (1303, luac('lua/urgent-change.lua'));
INSERT INTO EventScriptConfig VALUES (1304, luac('lua/title-focus.lua'));
INSERT INTO EventScriptConfig VALUES (1305, luac('lua/title-unfocus.lua'));
INSERT INTO EventScriptConfig VALUES (1306, luac('lua/row-will-add.lua'));
INSERT INTO EventScriptConfig VALUES (1307, luac('lua/row-was-added.lua'));
INSERT INTO EventScriptConfig VALUES (1308, luac('lua/row-will-delete.lua'));
INSERT INTO EventScriptConfig VALUES (1309, luac('lua/row-was-deleted.lua'));
INSERT INTO EventScriptConfig VALUES (1310, luac('lua/locked-change.lua'));
INSERT INTO EventScriptConfig VALUES (1311, luac('lua/find-load.lua'));

INSERT INTO EntityConfig VALUES (1300, 'Script Note', 0, 'NoteID', 'Title', 0, 0, 'Script Notes', 'ScriptNotes', 0, 0);
INSERT INTO EntityConfig VALUES (1301, 'Note Item', 0, 'ItemID', 'Item', 0, 0, 'Note Items', 'ScriptNoteItems', 0, 0);

INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, EnableSaveUnconditionally)
	VALUES (1300, 'ScriptNote', 4, 1300, 0, 'New Scripted Note', 0, 0, 1, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1301, 'ScriptNoteItems', 7, 1301, 1300, 'Note Items', 0, 0, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1302, 'ScriptLog', 7, 1300, 0, 'Script Log', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1304, 'ScriptItemList', 4, 1300, 0, 'New Item List', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1303, 'ScriptFind', 6, 1300, 0, 'Find Notes', 0, 0, 1);

INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps, OnLoadScriptID, OnSaveScriptID)
	VALUES (1300, 1300, 'ScriptNote', 'New Scripted Note', 1, 1, 0, 0, 2, 0, 1301, 1302);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps,
	OnRowWillAddScriptID, OnRowWasAddedScriptID, OnRowWillDeleteScriptID, OnRowWasDeletedScriptID)
	VALUES (1301, 1301, 'ScriptNoteItems', 'Items', 1, 1, 0, 4, 2, 0, 1306, 1307, 1308, 1309);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps)
	VALUES (1304, 1304, 'ScriptItemList', 'New Item List', 1, 1, 0, 0, 2, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps, EmptyDataText)
	VALUES (1302, 1302, 'ScriptLog', 'Script Log', 1, 1, 1, 0, 2, 0, 'No log messages.');
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EnableGps, OnLoadScriptID)
	VALUES (1303, 1303, 'ScriptFind', 'Find Notes', 1, 1, 0, 0, 2, 0, 1311);

-- ExtendedDataMode 4: every row shows its fields (a row's context menu offers Delete).
-- Type: 0 column, 1 check box, 7 edit field, 25 list builder. Pane 1 form, 2 find.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (13000, 1300, 'NoteID', 'ID', 0, 1, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, OnFocusScriptID, OnUnFocusScriptID)
	VALUES (13001, 1300, 'Title', 'Title', 7, 1, 2, 1, 1, 1, 1304, 1305);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, OnChangeScriptID)
	VALUES (13002, 1300, 'Urgent', 'Urgent', 1, 1, 3, 1, 1, 1, 1303);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (13003, 1300, 'Notes', 'Notes', 7, 1, 4, 1, 1, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, OnChangeScriptID)
	VALUES (13005, 1300, 'Locked', 'Locked', 1, 1, 5, 1, 1, 1, 1310);
-- A control's MinValue is its height: the item list is 200 px tall.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, LaunchScreenID, LaunchViewID, MinValue)
	VALUES (13004, 1304, 'Items', 'Items', 25, 1, 5, 1, 1, 1, 1301, 1301, '200');
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (13010, 1301, 'Item', 'Item', 7, 1, 1, 1, 1, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (13020, 1302, 'Message', 'Message', 0, 0, 1, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, FindField) VALUES (13030, 1303, 'Title', 'Title', 7, 2, 1, 1, 1, 1, 1);

-- ScreenType 4: ADD. CommandID 1 navigate, 22 save. Gesture 0: an options-menu item.
INSERT INTO MenuConfig VALUES (11, 1, 'New Scripted Note', 1300, 1300, NULL, 0, 0, 0, 13, 0);
INSERT INTO MenuConfig VALUES (1300, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Script Log', 1302, 1302, NULL, 0, 0, 0, 14, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Find Notes', 1303, 1303, NULL, 0, 0, 0, 13, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'New Item List', 1304, 1304, NULL, 0, 0, 0, 13, 0);
