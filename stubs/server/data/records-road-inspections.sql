-- Stands in for the data server's records behind the inspection forms: road
-- inspections of traffic events, and the crew members an inspection can be associated with.
-- InspectedOn holds .NET ticks; Crew holds the associated CrewIDs, comma separated; Tasks holds
-- the list builder's rows as the client sends them; Photo holds a PNG, Signature a Base64 PNG;
-- BadgeText, when set, is the QR badge's text (else INSP-<id>).

CREATE TABLE Inspections (InspectionID INTEGER PRIMARY KEY AUTOINCREMENT, EventID INTEGER,
	Inspector TEXT, Phone TEXT, Lanes TEXT, AccessCode TEXT, Reopened TEXT, InspectedOn TEXT,
	Condition TEXT, Detail TEXT, Hazards TEXT, NearEventID TEXT, Crew TEXT, Tasks TEXT, Photo TEXT,
	Signature TEXT, Notes TEXT, BadgeText TEXT);
INSERT INTO Inspections (InspectionID, EventID, Inspector, Phone, Lanes, AccessCode, Reopened, InspectedOn,
	Condition, Detail, Hazards, NearEventID, Crew, Tasks, Notes, Photo, Signature)
	VALUES (1, 1, 'R. Alvarez', '212-555-0147', '2', '4821', '1', '638400852000000000',
	'DMG', 'POT', 'DEB,ICE', '1', '1,3', '9801~Cone setup^Sweep;9802~1^0', 'Right lanes patched.',
	X'89504E470D0A1A0A0000000D4948445200000030000000200802000000DBB66C4B0000003B4944415478DAEDD431110030080441A4452E2525F2A2818E4CF6E7046CF5519DAB0A2020202020A021E82C1B1010D07F204F0D04040404F438E8023D0C68977175F7440000000049454E44AE426082',
	'iVBORw0KGgoAAAANSUhEUgAAAHgAAAAoCAIAAAC6iKlyAAABGElEQVR42u2aWxbEIAhDs/9NOwuYh1qBhDH5Vgz32BalGFaJYAQGbdCWQRu0QVt/DBpfpAgoyCd0KKuxxky6oLGmFpR3rULNugLrDKugWF8ZJkL5JJ1q0Fu2uKy3Vt8bXOk+I1sW5d0pUKPMYv28nFibCEHKFNYhVjmgzzGVsQ602hJ0VJCaJSaFirj7bNaxwX9ES0kgHE0e61LQsQkkQckIWxkTXXZf96cEd75Ps7+x7/EjQXepEAqqxs+gawrJRjVvhk+0O8WddjpIp03ceS9BuKgqu76isyb7PEmgy90xt30zO8NEtxhYrBWsrnK8rb+X4vMwgSGgHhviJIEhowa74VkOQ0/iu8H/3hm0QVsGbdAGbQQ1egHr5nNMdxNQ0AAAAABJRU5ErkJggg==');
INSERT INTO Inspections (InspectionID, EventID, Inspector, Phone, Lanes, Reopened, InspectedOn, Condition, Crew, Notes)
	VALUES (2, 2, 'K. Osei', '518-555-0190', '1', '0', '638401716000000000', 'OK', '2', 'Paving on schedule.');
-- 3: the inspection the edit test changes and saves (others read 1 and 2).
INSERT INTO Inspections (InspectionID, EventID, Inspector, Phone, Lanes, AccessCode, Reopened, InspectedOn, Condition, Hazards, NearEventID, Crew, Notes)
	VALUES (3, 3, 'T. Brandt', '315-555-0110', '0', '1357', '0', '638402580000000000', 'OK', 'DEB', '3', '2', 'Shoulder open.');
-- 4: a badge too long for a QR code (3,014 characters; byte mode holds 2,953), and one task
-- done with no text.
INSERT INTO Inspections (InspectionID, EventID, Inspector, Phone, Lanes, Reopened, InspectedOn, Condition, Crew, Tasks, Notes, BadgeText)
	VALUES (4, 4, 'P. Walsh', '607-555-0123', '1', '0', '638403444000000000', 'OK', '4', '9801~;9802~1', 'Joint sealed.',
	'INSP-4 I-90-24' || replace(hex(zeroblob(1500)), '0', 'a'));

CREATE TABLE Crew (CrewID INTEGER PRIMARY KEY, Name TEXT, Trade TEXT);
INSERT INTO Crew VALUES (1, 'Dana Whitfield', 'Foreman');
INSERT INTO Crew VALUES (2, 'Luis Ortega', 'Flagger');
INSERT INTO Crew VALUES (3, 'Priya Natarajan', 'Engineer');
INSERT INTO Crew VALUES (4, 'Tom Becker', 'Operator');

-- Crew contacts taken from a device's address book.
CREATE TABLE CrewContacts (ContactRowID INTEGER PRIMARY KEY AUTOINCREMENT,
	DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN TEXT, DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN TEXT);
