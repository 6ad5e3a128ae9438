-- Stands in for the data server's records behind the queued-upload and offline screens:
-- lane closures on the roads, and a rule of the server's: a closure closes at most 8 lanes, so an
-- upload that says more is refused with the rule's message.
CREATE TABLE LaneClosures (ClosureID INTEGER PRIMARY KEY AUTOINCREMENT, Road TEXT, Lanes TEXT, Notes TEXT);
INSERT INTO LaneClosures (ClosureID, Road, Lanes, Notes) VALUES
	(1, 'I-87 Exit 4', '2', 'Left lanes closed for paving.'),
	(2, 'NY-9W Bear Mountain', '1', 'Shoulder work.'),
	(3, 'I-90 Exit 24', '2', 'Bridge deck repair.'),
	(4, 'US-20 Albany', '1', 'Utility work.');
CREATE TRIGGER LaneClosuresInsert BEFORE INSERT ON LaneClosures WHEN CAST(NEW.Lanes AS INTEGER) > 8
	BEGIN SELECT RAISE(ABORT, 'A road has at most 8 lanes.'); END;
CREATE TRIGGER LaneClosuresUpdate BEFORE UPDATE OF Lanes ON LaneClosures WHEN CAST(NEW.Lanes AS INTEGER) > 8
	BEGIN SELECT RAISE(ABORT, 'A road has at most 8 lanes.'); END;
