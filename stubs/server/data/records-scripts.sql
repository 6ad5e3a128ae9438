-- Stands in for the data server's records of the scripts: the note the scripted form edits and its
-- items.

CREATE TABLE ScriptNotes (NoteID INTEGER PRIMARY KEY, Title TEXT, Urgent TEXT, Notes TEXT);
INSERT INTO ScriptNotes VALUES (1, 'Check the Thruway cameras', '0', 'Camera 7 was dark this morning.');
CREATE TABLE ScriptNoteItems (ItemID INTEGER PRIMARY KEY, NoteID INTEGER, Item TEXT);
INSERT INTO ScriptNoteItems VALUES (1, 1, 'Call the camera contractor');
