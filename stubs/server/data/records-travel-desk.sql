-- Stands in for the data server's records behind the Travel Desk screens: travel-desk contacts (their
-- phone, mobile, email, website and app are click-tos), traffic cameras and their video streams,
-- road notices (a page of the server, or HTML of their own), and the web pages the server serves
-- at web/<Name> (WebContent).

CREATE TABLE TravelContacts (ContactID INTEGER PRIMARY KEY, Name TEXT, Phone TEXT, Mobile TEXT,
	Email TEXT, Website TEXT, App TEXT, SMSBody TEXT, EmailSubject TEXT, EmailBody TEXT);
INSERT INTO TravelContacts VALUES (1, 'Region 11 Traffic Desk', '(718) 555-0132', '917-555-0178',
	'region11.desk@example.org', 'www.example.org/region11', 'org.example.transitnow',
	'Lane closure question', 'Lane closure on I-495', 'Please tell me when the lanes reopen.');
INSERT INTO TravelContacts VALUES (2, 'Thruway Help Line', '518-555-0111', '518-555-0119',
	'helpline@example.net', 'https://thruway.example.net/help', 'net.example.tollpay',
	NULL, 'Toll question', NULL);

CREATE TABLE TrafficCameras (CameraID INTEGER PRIMARY KEY, Name TEXT, Road TEXT, StreamFile TEXT);
INSERT INTO TrafficCameras VALUES (1, 'I-87 at Exit 7', 'I-87 Major Deegan Expressway', 'i87-exit7.mp4');
INSERT INTO TrafficCameras VALUES (2, 'FDR Drive at E 42 St', 'FDR Drive', 'fdr-e42.mp4');

-- Restricted notices are for partners only (screen 1206, behind the partner sign-in).
CREATE TABLE RoadNotices (NoticeID INTEGER PRIMARY KEY, Title TEXT, Page TEXT, Html TEXT, Restricted INTEGER);
INSERT INTO RoadNotices VALUES (1, 'Bridge openings this week', 'bridge-openings.html', NULL, 0);
INSERT INTO RoadNotices VALUES (2, 'Winter travel advisory', NULL,
	'<html><body><h2>Winter travel advisory</h2><p>Expect icy bridges north of Albany tonight.</p></body></html>', 0);
INSERT INTO RoadNotices VALUES (3, 'Work zone plan: I-90 Exit 24', NULL,
	'<html><body><p>Night lane closures, 9 PM to 5 AM.</p></body></html>', 1);

-- {base} stands for the server's address as the request reached it.
CREATE TABLE WebContent (Name TEXT PRIMARY KEY, Body TEXT);
INSERT INTO WebContent VALUES ('bridge-openings.html', '<html><body><h2>Bridge openings</h2>
<p>The Tappan Zee lift span opens Tuesday 1 AM to 3 AM.</p><img src="{base}camera/4.png" alt="Bridge camera"></body></html>');
INSERT INTO WebContent VALUES ('partner-signin.html', '<html><body><h2>Partner sign-in</h2>
<form onsubmit="pyx.FinishContentAuth(); return false;">Partner code <input type="password" name="code">
<input type="submit" value="Sign in"></form></body></html>');
