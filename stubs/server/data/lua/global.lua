-- Global script (GlobalScriptConfig 1300): runs once the startup screen opens; it only
-- remembers who signed in, in a global the note form's OnLoad script shows.
startedBy = getUserID()
