-- Stands in for the data server's users: who may sign in, with what password, and the names
-- the sign-in reply gives. User IDs match without regard to case.

CREATE TABLE Users (UserID TEXT PRIMARY KEY COLLATE NOCASE, Password TEXT NOT NULL, FirstName TEXT,
	LastName TEXT);
INSERT INTO Users VALUES ('jsmith', 'traffic1', 'Jane', 'Smith');
INSERT INTO Users VALUES ('mlopez', 'roadwork2', 'Miguel', 'Lopez');
