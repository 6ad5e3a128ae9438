-- Adds to the stand-in configuration (config.sql) the Travel Desk screens, reached from the startup
-- list's "Travel Desk" menu item: the travel-desk contacts (list 1200, form 1201) whose phone,
-- mobile, email, website and app are click-tos (OnClickBehavior; the server sends them as the
-- columns' ct) and whose list scans a QR code that names a contact (list 1208); traffic cameras
-- (list 1202) and a camera's video (form 1203, a video view); road notices (list 1204) and a
-- notice in a web control (form 1205); partners' work zone plans (list 1206) behind a sign-in
-- web page (form 1207).

INSERT INTO EntityConfig VALUES (1200, 'Contact', 0, 'ContactID', 'Name', 0, 0, 'Contacts', 'TravelContacts', 0, 0);
INSERT INTO EntityConfig VALUES (1201, 'Camera', 0, 'CameraID', 'Name', 0, 0, 'Cameras', 'TrafficCameras', 0, 0);
INSERT INTO EntityConfig VALUES (1202, 'Notice', 0, 'NoticeID', 'Title', 0, 0, 'Notices', 'RoadNotices', 0, 0);

-- ScreenType: 7 LIST, 1 FORM. A screen with AuthenticationScreenID opens that sign-in screen first.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, IsAuthenticationScreen, AuthenticationScreenID) VALUES
	(1200, 'TravelDesk', 7, 1200, 0, 'Travel Desk', 0, 0, 1, 0, 0),
	(1201, 'TravelContact', 1, 1200, 0, 'Contact', 0, 0, 1, 0, 0),
	(1202, 'Cameras', 7, 1201, 0, 'Cameras', 0, 0, 1, 0, 0),
	(1203, 'CameraVideo', 1, 1201, 0, 'Camera Video', 0, 0, 1, 0, 0),
	(1204, 'RoadNotices', 7, 1202, 0, 'Road Notices', 0, 0, 1, 0, 0),
	(1205, 'RoadNotice', 1, 1202, 0, 'Road Notice', 0, 0, 1, 0, 0),
	(1206, 'WorkZonePlans', 7, 1202, 0, 'Work Zone Plans', 0, 0, 1, 0, 1207),
	(1207, 'PartnerSignIn', 1, 1202, 0, 'Partner Sign-in', 0, 0, 1, 1, 0),
	(1208, 'ScannedContact', 7, 1200, 0, 'Scanned Contact', 0, 0, 1, 0, 0);

INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps) VALUES
	(1200, 1200, 'TravelDesk', 'Travel Desk', 1, 1, 0, 0, 2, 'No contacts.', 0),
	(1201, 1201, 'TravelContact', 'Contact', 1, 1, 0, 0, 2, 'This contact is gone.', 0),
	(1202, 1202, 'Cameras', 'Cameras', 1, 1, 0, 0, 2, 'No cameras.', 0),
	(1203, 1203, 'CameraVideo', 'Camera Video', 1, 1, 0, 0, 2, NULL, 0),
	(1204, 1204, 'RoadNotices', 'Road Notices', 1, 1, 0, 0, 2, 'No notices.', 0),
	(1205, 1205, 'RoadNotice', 'Road Notice', 1, 1, 0, 0, 2, 'This notice is gone.', 0),
	(1206, 1206, 'WorkZonePlans', 'Work Zone Plans', 1, 1, 0, 0, 2, 'No plans.', 0),
	(1207, 1207, 'PartnerSignIn', 'Partner Sign-in', 1, 1, 0, 0, 2, NULL, 0),
	(1208, 1208, 'ScannedContact', 'Scanned Contact', 1, 1, 0, 0, 2, 'No contact has this code.', 0);

-- Type: 0 list column, 7 edit field, 21 HTML (MinValue: its height), 22 video. OnClickBehavior:
-- 7 dial, 37 SMS, 8 email, 2 browse, 47 invoke (the value is an app's package).
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, OnClickBehavior, MinValue) VALUES
	(12000, 1200, 'ContactID', 'ID', 0, 0, 1, 0, 0, 0, 0, NULL),
	(12001, 1200, 'Name', 'Contact', 0, 0, 2, 1, 0, 0, 0, NULL),
	(12002, 1200, 'Phone', 'Phone', 0, 0, 3, 1, 0, 0, 7, NULL),
	(12003, 1200, 'Mobile', 'Mobile', 0, 0, 4, 0, 0, 0, 37, NULL),
	(12004, 1200, 'Email', 'Email', 0, 0, 5, 0, 0, 0, 8, NULL),
	(12005, 1200, 'Website', 'Website', 0, 0, 6, 0, 0, 0, 2, NULL),
	(12006, 1200, 'App', 'App', 0, 0, 7, 0, 0, 0, 47, NULL),
	(12010, 1201, 'ContactID', 'ID', 7, 1, 1, 0, 0, 0, 0, NULL),
	(12011, 1201, 'Name', 'Contact', 7, 1, 2, 1, 0, 1, 0, NULL),
	(12012, 1201, 'Phone', 'Phone', 7, 1, 3, 1, 0, 1, 7, NULL),
	(12013, 1201, 'Mobile', 'Mobile', 7, 1, 4, 1, 0, 1, 37, NULL),
	(12014, 1201, 'Email', 'Email', 7, 1, 5, 1, 0, 1, 8, NULL),
	(12015, 1201, 'Website', 'Website', 7, 1, 6, 1, 0, 1, 2, NULL),
	(12016, 1201, 'App', 'Transit app', 7, 1, 7, 1, 0, 1, 47, NULL),
	(12020, 1202, 'CameraID', 'ID', 0, 0, 1, 0, 0, 0, 0, NULL),
	(12021, 1202, 'Name', 'Camera', 0, 0, 2, 1, 0, 0, 0, NULL),
	(12022, 1202, 'Road', 'Road', 0, 0, 3, 1, 0, 0, 0, NULL),
	(12030, 1203, 'Name', 'Camera', 7, 1, 1, 1, 0, 0, 0, NULL),
	(12031, 1203, 'Stream', 'Stream', 22, 1, 2, 1, 0, 0, 0, NULL),
	(12032, 1203, 'CameraID', 'ID', 0, 1, 3, 0, 0, 0, 0, NULL),
	(12040, 1204, 'NoticeID', 'ID', 0, 0, 1, 0, 0, 0, 0, NULL),
	(12041, 1204, 'Title', 'Notice', 0, 0, 2, 1, 0, 0, 0, NULL),
	(12050, 1205, 'NoticeID', 'ID', 7, 1, 1, 0, 0, 0, 0, NULL),
	(12051, 1205, 'Title', 'Notice', 7, 1, 2, 1, 0, 0, 0, NULL),
	(12052, 1205, 'Content', NULL, 21, 1, 3, 1, 0, 0, 0, '300'),
	(12060, 1206, 'NoticeID', 'ID', 0, 0, 1, 0, 0, 0, 0, NULL),
	(12061, 1206, 'Title', 'Plan', 0, 0, 2, 1, 0, 0, 0, NULL),
	(12070, 1207, 'SignInPage', NULL, 21, 1, 1, 1, 0, 0, 0, '300'),
	(12080, 1208, 'ContactID', 'ID', 0, 0, 1, 0, 0, 0, 0, NULL),
	(12081, 1208, 'Name', 'Contact', 0, 0, 2, 1, 0, 0, 0, NULL),
	(12082, 1208, 'Phone', 'Phone', 0, 0, 3, 1, 0, 0, 7, NULL);

-- CommandID: 1 navigate (Gesture 1: the tap on a row), 7 dial, 37 SMS, 8 email, 2 browse,
-- 47 invoke, 56 QR code scan (its target: the screen a scanned code's values open; a form would
-- need a key before the scan, so the target is a list). A click-to item (one
-- a click-to column or control of the row or form) is titled by its command (Dial, SMS, Email,
-- Browse, Invoke) or the command's app-wide row (ScreenID 0), not by the screen's MenuAlias.
INSERT INTO MenuConfig VALUES (11, 1, 'Travel Desk', 1200, 1200, NULL, 0, 0, 0, 20, 0);
INSERT INTO MenuConfig VALUES
	(1200, 1, 'Contact', 1201, 1201, NULL, 1, 1, 0, 1, 0),
	(1200, 7, NULL, 0, 0, NULL, 0, 0, 0, 2, 0),
	(1200, 37, NULL, 0, 0, NULL, 0, 0, 0, 3, 0),
	(1200, 8, NULL, 0, 0, NULL, 0, 0, 0, 4, 0),
	(1200, 2, NULL, 0, 0, NULL, 0, 0, 0, 5, 0),
	(1200, 47, NULL, 0, 0, NULL, 0, 0, 0, 6, 0),
	(1200, 56, 'Scan Code', 1208, 1208, NULL, 0, 0, 0, 7, 0),
	(1200, 1, 'Cameras', 1202, 1202, NULL, 0, 0, 0, 8, 0),
	(1200, 1, 'Road Notices', 1204, 1204, NULL, 0, 0, 0, 9, 0),
	(1200, 1, 'Work Zone Plans', 1206, 1206, NULL, 0, 0, 0, 10, 0),
	(1201, 7, NULL, 0, 0, NULL, 0, 0, 0, 1, 0),
	(1201, 37, NULL, 0, 0, NULL, 0, 0, 0, 2, 0),
	(1201, 8, NULL, 0, 0, NULL, 0, 0, 0, 3, 0),
	(1201, 2, NULL, 0, 0, NULL, 0, 0, 0, 4, 0),
	(1201, 47, NULL, 0, 0, NULL, 0, 0, 0, 5, 0),
	(1202, 1, 'Camera Video', 1203, 1203, NULL, 1, 1, 0, 1, 0),
	(1204, 1, 'Road Notice', 1205, 1205, NULL, 1, 1, 0, 1, 0),
	(1206, 1, 'Road Notice', 1205, 1205, NULL, 1, 1, 0, 1, 0),
	(1208, 1, 'Contact', 1201, 1201, NULL, 1, 1, 0, 1, 0);
