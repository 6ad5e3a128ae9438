-- Stands in for the data server's sign-in settings: more users, what the sign-in reply tells
-- each (redirect, licence agreement, upgrade, message of the day) and how long their sessions
-- last, the devices that sign in by device ID, and the sites the server hosts besides its root:
-- a site is a first path segment of the server URL, with app properties of its own and, when
-- Integrated, Windows (NTLM) sign-in.

INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('guest', '', 'Guest', 'User');
INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('rchen', 'detour3', 'Rosa', 'Chen');
INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('akim', 'lanes4', 'Alex', 'Kim');
INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('bnoor', 'bridge5', 'Bilal', 'Noor');
INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('dpark', 'ramp6', 'Dana', 'Park');
INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('tshort', 'brief7', 'Tom', 'Short');

-- Columns of the sign-in reply, by user; a null sends no value. SessionSeconds: how long a
-- session lasts without being used (null: until sign-off).
CREATE TABLE SignInGate (UserID TEXT PRIMARY KEY COLLATE NOCASE, RedirectURL TEXT,
	EndUserLicenseAgreement TEXT, VersionDetectionDisplayText TEXT, UpgradeURL TEXT,
	UpgradeRequired TEXT, MessageOfTheDay TEXT, SessionSeconds INTEGER);
INSERT INTO SignInGate VALUES ('rchen', 'http://127.0.0.1/ny511-moved', NULL, NULL, NULL, NULL, NULL, NULL);
INSERT INTO SignInGate VALUES ('akim', NULL, 'Use the traffic data for personal travel only.',
	'Version 2 is out: new camera views.', 'http://127.0.0.1/ny511-upgrade', '0', 'Thruway exit 17 closes tonight.', NULL);
INSERT INTO SignInGate VALUES ('bnoor', NULL, NULL, 'This version is no longer supported.',
	'http://127.0.0.1/ny511-upgrade', '1', NULL, NULL);
INSERT INTO SignInGate VALUES ('tshort', NULL, NULL, NULL, NULL, NULL, NULL, 2);

-- Devices that sign in with no user ID (sign-in type DEVICEID).
CREATE TABLE Devices (DeviceID TEXT PRIMARY KEY, UserID TEXT NOT NULL);
INSERT INTO Devices VALUES ('ny511-device-0042', 'dpark');

CREATE TABLE Sites (Site TEXT PRIMARY KEY, Integrated INTEGER NOT NULL);
INSERT INTO Sites VALUES ('windows', 1);
INSERT INTO Sites VALUES ('public', 0);
INSERT INTO Sites VALUES ('field', 0);

-- App properties a site's configuration sets over the root's: public has guest access (223-225)
-- and "remember password" (58); field signs in offline from the last good sign-in (131 = 1),
-- which lasts 1 hour (132), and allows 2 failed offline attempts (141).
CREATE TABLE SiteProperties (Site TEXT, PropertyID INTEGER, PropertyValue TEXT, PRIMARY KEY (Site, PropertyID));
INSERT INTO SiteProperties VALUES ('public', 223, '1');
INSERT INTO SiteProperties VALUES ('public', 224, 'Continue as guest');
INSERT INTO SiteProperties VALUES ('public', 225, 'Guests see traffic events without signing in.');
INSERT INTO SiteProperties VALUES ('public', 58, '1');
INSERT INTO SiteProperties VALUES ('field', 131, '1');
INSERT INTO SiteProperties VALUES ('field', 132, '1');
INSERT INTO SiteProperties VALUES ('field', 141, '2');
