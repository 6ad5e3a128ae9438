-- Stands in for the data server's records (navigation additions): road conditions, which only the
-- refresh test changes.
CREATE TABLE RoadConditions (RoadID INTEGER PRIMARY KEY, Road TEXT, Condition TEXT);
INSERT INTO RoadConditions VALUES (1, 'Taconic State Parkway', 'Dry');
INSERT INTO RoadConditions VALUES (2, 'Bear Mountain Bridge', 'Wet');
