-- Adds to the stand-in view queries (views.sql) those of the Travel Desk screens.

-- 1200 TravelDesk: the contacts; 1201 TravelContact: the contact the row or QR code passed.
INSERT INTO ViewQuery VALUES (1200, 0,
	'SELECT ContactID, Name, Phone, Mobile, Email, Website, App FROM TravelContacts ORDER BY ContactID');
INSERT INTO ViewQuery VALUES (1201, 0,
	'SELECT ContactID, Name, Phone, Mobile, Email, Website, App, SMSBody, EmailSubject, EmailBody
	FROM TravelContacts WHERE ContactID = :ContactID');
-- 1208 ScannedContact: the contact a scanned QR code names.
INSERT INTO ViewQuery VALUES (1208, 0, 'SELECT ContactID, Name, Phone FROM TravelContacts WHERE ContactID = :ContactID');
-- 1202 Cameras; 1203 CameraVideo: the camera's stream on this server.
INSERT INTO ViewQuery VALUES (1202, 0, 'SELECT CameraID, Name, Road FROM TrafficCameras ORDER BY CameraID');
INSERT INTO ViewQuery VALUES (1203, 0,
	'SELECT CameraID, Name, :BaseURL || ''video/'' || StreamFile AS Stream FROM TrafficCameras WHERE CameraID = :CameraID');
-- 1204 RoadNotices, 1206 WorkZonePlans (restricted); 1205 RoadNotice: its page's URL or its HTML.
INSERT INTO ViewQuery VALUES (1204, 0, 'SELECT NoticeID, Title FROM RoadNotices WHERE Restricted = 0 ORDER BY NoticeID');
INSERT INTO ViewQuery VALUES (1206, 0, 'SELECT NoticeID, Title FROM RoadNotices WHERE Restricted = 1 ORDER BY NoticeID');
INSERT INTO ViewQuery VALUES (1205, 0,
	'SELECT NoticeID, Title, COALESCE(:BaseURL || ''web/'' || Page, Html) AS Content FROM RoadNotices WHERE NoticeID = :NoticeID');
-- 1207 PartnerSignIn: the sign-in page.
INSERT INTO ViewQuery VALUES (1207, 0, 'SELECT :BaseURL || ''web/partner-signin.html'' AS SignInPage');
