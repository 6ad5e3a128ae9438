-- Stands in for the data server's queries of the lane-closure screens.
-- 1400 ClosureList: every closure.
INSERT INTO ViewQuery VALUES (1400, 0, 'SELECT ClosureID, Road, Lanes FROM LaneClosures ORDER BY ClosureID');
-- 1401 Closure: the closure the list row passed.
INSERT INTO ViewQuery VALUES (1401, 0, 'SELECT ClosureID, Road, Lanes, Notes FROM LaneClosures WHERE ClosureID = :ClosureID');
