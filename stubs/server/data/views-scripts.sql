-- Stands in for the data server's view queries of the scripts: the scripted note, its items, and
-- the signed-in user's script log, newest first.

INSERT INTO ViewQuery VALUES (1300, 0, 'SELECT NoteID, Title, Urgent, Notes FROM ScriptNotes WHERE NoteID = 1');
INSERT INTO ViewQuery VALUES (1301, 0, 'SELECT ItemID, Item FROM ScriptNoteItems WHERE NoteID = 1 ORDER BY ItemID');
INSERT INTO ViewQuery VALUES (1302, 0, 'SELECT Message FROM LogMessages WHERE UserID = :UserID ORDER BY rowid DESC');
