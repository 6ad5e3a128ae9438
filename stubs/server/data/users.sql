-- Stands in for the data server's users: who may sign in, with what password, the names
-- the sign-in reply gives and the push token of their device. User IDs match without regard to case.

CREATE TABLE Users (UserID TEXT PRIMARY KEY COLLATE NOCASE, Password TEXT NOT NULL, FirstName TEXT,
	LastName TEXT, PushDeviceToken TEXT);
INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('jsmith', 'traffic1', 'Jane', 'Smith');
INSERT INTO Users (UserID, Password, FirstName, LastName) VALUES ('mlopez', 'roadwork2', 'Miguel', 'Lopez');
