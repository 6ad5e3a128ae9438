-- Stands in for the data server's territories (after users.sql): a user with a
-- territory is told FindsCrossTerritory in the sign-in reply, and his finds, which then send
-- AddTerrFilter=true, keep to his territory's roads where the query asks (the global search's list
-- 1005, views-find.sql).

INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('kwong', 'thruway8', 'Kim', 'Wong');
CREATE TABLE Territories (UserID TEXT COLLATE NOCASE, Road TEXT);
INSERT INTO Territories VALUES ('kwong', 'I-90 New York State Thruway');
