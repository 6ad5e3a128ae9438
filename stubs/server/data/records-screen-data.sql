-- Stands in for the data server's records (screen data additions): detours, which only
-- ScreenDataTest reads and changes (each test its own row: 1 the cache, 2 the poll, 3 the save).
CREATE TABLE Detours (DetourID INTEGER PRIMARY KEY, Road TEXT, Status TEXT);
INSERT INTO Detours VALUES (1, 'Route 9W', 'Open');
INSERT INTO Detours VALUES (2, 'Route 17', 'Detour in place');
INSERT INTO Detours VALUES (3, 'Route 6', 'Lane shift');
INSERT INTO Detours VALUES (4, 'NY-22', 'Open');
INSERT INTO Detours VALUES (5, 'NY-30', 'Open');
