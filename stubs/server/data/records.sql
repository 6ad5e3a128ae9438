-- Stands in for the data server's records: the traffic events its views read and its uploads
-- change (kept in memory for the server's life).
-- Status 'Active' events are listed; Severity is Major, Moderate or Minor.

CREATE TABLE TrafficEvents (EventID INTEGER PRIMARY KEY, EventType TEXT, Title TEXT, Road TEXT,
	Description TEXT, Severity TEXT, Latitude REAL, Longitude REAL, Status TEXT NOT NULL DEFAULT 'Active');
INSERT INTO TrafficEvents VALUES (1, 'Accident', 'Accident on I-87 northbound at Exit 7', 'I-87 Major Deegan Expressway',
	'Multi-vehicle accident northbound at Exit 7 (Van Cortlandt Park South). The two right lanes are blocked; expect delays of 20 minutes.',
	'Major', 40.8886, -73.8972, 'Active');
INSERT INTO TrafficEvents VALUES (2, 'Roadwork', 'Paving on I-495 eastbound, Exits 40-41', 'I-495 Long Island Expressway',
	'Eastbound lane closures between Exit 40 and Exit 41 for paving, 9 PM to 5 AM.',
	'Moderate', 40.7990, -73.5240, 'Active');
INSERT INTO TrafficEvents VALUES (3, 'Disabled vehicle', 'Disabled vehicle on NY-27 westbound', 'NY-27 Sunrise Highway',
	'Disabled tractor trailer on the right shoulder west of Exit 52.',
	'Minor', 40.6730, -73.3590, 'Active');
INSERT INTO TrafficEvents VALUES (4, 'Roadwork', 'Bridge joint repair on I-90 near Exit 24', 'I-90 New York State Thruway',
	'One lane closed in each direction near Exit 24 (Albany) for bridge joint repair.',
	'Moderate', 42.7010, -73.8580, 'Active');
INSERT INTO TrafficEvents VALUES (5, 'Flooding', 'FDR Drive closed between E 42 St and E 34 St', 'FDR Drive',
	'All southbound lanes closed between East 42nd Street and East 34th Street because of flooding. Use First Avenue.',
	'Major', 40.7440, -73.9710, 'Active');
INSERT INTO TrafficEvents VALUES (6, 'Accident', 'Accident on Henry Hudson Parkway at W 79 St', 'Henry Hudson Parkway',
	'Accident northbound at West 79th Street, now cleared.',
	'Minor', 40.7860, -73.9870, 'Cleared');
