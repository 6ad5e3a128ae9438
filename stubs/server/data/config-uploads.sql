-- Stands in for the data server's configuration of queued uploads, upload status and offline
-- data, over lane closures (entity 1400): from the startup list's menu, "Lane Closures"
-- (screen 1400, whose row opens the form 1401 that saves in BEST_AVAILABLE mode, and whose menu
-- opens the add form 1402 that saves in ASYNCHRONOUS mode), "Upload Status" (screen 1410, ScreenType
-- 20, a view for each state) and "Offline Closures" (screen 1420, a LOCAL list over the synced
-- LaneClosures table, whose row opens the LOCAL form 1421, and whose menu takes a Snapshot).

INSERT INTO EntityConfig VALUES (1400, 'Lane Closure', 0, 'ClosureID', 'Road', 0, 0, 'Lane Closures', 'LaneClosures', 0, 0);

-- ScreenType: 7 LIST, 1 FORM, 4 ADD, 20 UPLOAD_STATUS. DataBehavior: 0 server, 6 LOCAL.
-- ViewDropDownMode 3: the upload-status views are picked from a horizontal selector.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, ViewDropDownMode) VALUES
	(1400, 'LaneClosures', 7, 1400, 0, 'Lane Closures', 0, 0, 1, 0),
	(1401, 'LaneClosure', 1, 1400, 0, 'Lane Closure', 0, 0, 1, 0),
	(1402, 'NewLaneClosure', 4, 1400, 0, 'New Lane Closure', 0, 0, 1, 0),
	(1410, 'UploadStatus', 20, 0, 0, 'Upload Status', 0, 0, 1, 3),
	(1420, 'OfflineClosures', 7, 1400, 0, 'Offline Closures', 0, 6, 1, 0),
	(1421, 'OfflineClosure', 1, 1400, 0, 'Offline Closure', 0, 6, 1, 0);

-- UploadMode: 0 ASYNCHRONOUS (queued, the requestor told of success at once), 4 BEST_AVAILABLE
-- (sent at once when online, queued when not). A view name ending _Pending, _Failed or _Success
-- lists the uploads in that state, each row showing its form-pane controls (ExtendedDataMode 4,
-- exploding rows). ClientSideSQL: the query of a LOCAL view over PyxisData.db.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, QueueUploadText, EmptyDataText, EnableGps, ClientSideSQL) VALUES
	(1400, 1400, 'ClosureList', 'Lane Closures', 1, 1, 1, 0, 2, NULL, 'No lane closures.', 0, NULL),
	(1401, 1401, 'Closure', 'Lane Closure', 1, 1, 0, 0, 4, 'Lane closure queued for upload.', NULL, 0, NULL),
	(1402, 1402, 'NewClosure', 'New Lane Closure', 1, 1, 0, 0, 0, 'Lane closure queued for upload.', NULL, 0, NULL),
	(1410, 1410, 'Uploads_Pending', 'Pending', 1, 1, 0, 4, 2, NULL, 'No pending uploads.', 0, NULL),
	(1411, 1410, 'Uploads_Failed', 'Failed', 2, 1, 0, 4, 2, NULL, 'No failed uploads.', 0, NULL),
	(1412, 1410, 'Uploads_Success', 'Sent', 3, 1, 0, 4, 2, NULL, 'No sent uploads.', 0, NULL),
	(1420, 1420, 'OfflineClosureList', 'Offline Closures', 1, 1, 1, 0, 2, NULL, 'No lane closures.', 0,
		'SELECT ClosureID, Road, Notes FROM LaneClosures ORDER BY ClosureID'),
	(1421, 1421, 'OfflineClosure', 'Offline Closure', 1, 1, 0, 0, 0, 'Lane closure queued for upload.', NULL, 0,
		'SELECT ClosureID, Road, Notes FROM LaneClosures WHERE ClosureID = #ClosureID#');

-- Type: 0 list column, 7 edit field. Editable: 0 no, 1 yes, 2 required. InputMask 3: a number.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, InputMask, MaxLength) VALUES
	(14000, 1400, 'ClosureID', 'ID', 0, 0, 1, 0, 0, 0, NULL, 0),
	(14001, 1400, 'Road', 'Road', 0, 0, 2, 1, 0, 0, NULL, 0),
	(14002, 1400, 'Lanes', 'Lanes closed', 0, 0, 3, 1, 0, 0, NULL, 0),
	(14010, 1401, 'ClosureID', 'ID', 7, 1, 1, 0, 0, 1, NULL, 0),
	(14011, 1401, 'Road', 'Road', 7, 1, 2, 1, 2, 1, NULL, 20),
	(14012, 1401, 'Lanes', 'Lanes closed', 7, 1, 3, 1, 1, 1, '3', 2),
	(14013, 1401, 'Notes', 'Notes', 7, 1, 4, 1, 1, 1, NULL, 200),
	(14021, 1402, 'Road', 'Road', 7, 1, 1, 1, 2, 1, NULL, 20),
	(14022, 1402, 'Lanes', 'Lanes closed', 7, 1, 2, 1, 1, 1, '3', 2),
	(14023, 1402, 'Notes', 'Notes', 7, 1, 3, 1, 1, 1, NULL, 200),
	(14210, 1421, 'ClosureID', 'ID', 7, 1, 1, 0, 0, 1, NULL, 0),
	(14211, 1421, 'Road', 'Road', 7, 1, 2, 1, 2, 1, NULL, 20),
	(14212, 1421, 'Notes', 'Notes', 7, 1, 3, 1, 1, 1, NULL, 200),
	(14200, 1420, 'ClosureID', 'ID', 0, 0, 1, 0, 0, 0, NULL, 0),
	(14201, 1420, 'Road', 'Road', 0, 0, 2, 1, 0, 0, NULL, 0),
	(14202, 1420, 'Notes', 'Notes', 0, 0, 3, 1, 0, 0, NULL, 0);
-- The offline form's Notes runs an OnChange script (Lua source in lua/, compiled as the other
-- scripts are) that uses the script API's datastore on the synced data.
CREATE TABLE IF NOT EXISTS EventScriptConfig (EventScriptIntID INTEGER PRIMARY KEY, Bytecode BLOB);
INSERT INTO EventScriptConfig VALUES (1421, luac('lua/notes-change.lua'));
UPDATE ControlConfig SET OnChangeScriptID = 1421 WHERE ControlID = 14212;
-- The upload-status views' columns, named as the app names an upload's values.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel)
	SELECT 14100 + (v.ViewID - 1410) * 10 + c.n, v.ViewID, c.name, c.label, 7, 1, c.n, c.visible, 0, 1
	FROM (SELECT 1410 AS ViewID UNION ALL SELECT 1411 UNION ALL SELECT 1412) v,
	(SELECT 1 AS n, 'US_MessageID' AS name, 'ID' AS label, 0 AS visible UNION ALL SELECT 2, 'US_Title', 'Screen', 1
	UNION ALL SELECT 3, 'US_Date', 'Last try', 1 UNION ALL SELECT 4, 'US_Attempts', 'Tries', 1
	UNION ALL SELECT 5, 'US_Error', 'Error', 1) c;

-- CommandID 1 navigate (Gesture 1: a tap on a row), 21 refresh, 22 save, 55 snapshot.
INSERT INTO MenuConfig VALUES (11, 1, 'Lane Closures', 1400, 1400, NULL, 0, 0, 0, 14, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Upload Status', 1410, 1410, NULL, 0, 0, 0, 15, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Offline Closures', 1420, 1420, NULL, 0, 0, 0, 16, 0);
INSERT INTO MenuConfig VALUES (1400, 1, 'Lane Closure', 1401, 1401, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1400, 1, 'New Lane Closure', 1402, 1402, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (1401, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1402, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1420, 1, 'Offline Closure', 1421, 1421, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1420, 55, 'Snapshot', 0, 0, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (1420, 21, 'Refresh', 0, 0, NULL, 0, 0, 0, 3, 0);
INSERT INTO MenuConfig VALUES (1421, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
