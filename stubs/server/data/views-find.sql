-- Stands in for the data server's view queries (after views.sql): finds, quick finds
-- and suggestions. A find sends each find field as :<ControlID> (an empty field sends '' or
-- nothing); the values are bound as parameters.
-- 1001 FoundEvents: the active events whose road contains the Road field (10021) and whose
-- severity is the Severity field (10022), when filled.
INSERT INTO ViewQuery VALUES (1001, 0,
	'SELECT EventID, Title, Severity FROM TrafficEvents WHERE Status = ''Active''
	AND (COALESCE(:10021, '''') = '''' OR Road LIKE ''%'' || :10021 || ''%'')
	AND (COALESCE(:10022, '''') = '''' OR Severity LIKE :10022)
	ORDER BY EventID');
-- 1008 AllEvents: every active event.
INSERT INTO ViewQuery VALUES (1008, 0,
	'SELECT EventID, Title, Severity FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
-- 1003 BrowseEvents: every active event.
INSERT INTO ViewQuery VALUES (1003, 0,
	'SELECT EventID, Title, Road FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
-- 1005 EventsOnRoad: the global search on the hosted list, by its find field Road (10061); with
-- AddTerrFilter=true, only the events on the roads of the user's territory (users-territories.sql).
INSERT INTO ViewQuery VALUES (1005, 0,
	'SELECT EventID, Title FROM TrafficEvents WHERE Status = ''Active''
	AND (COALESCE(:10061, '''') = '''' OR Road LIKE ''%'' || :10061 || ''%'')
	AND (COALESCE(:AddTerrFilter, '''') <> ''true'' OR Road IN (SELECT Road FROM Territories WHERE UserID = :UserID))
	ORDER BY EventID');
-- 1007 Roads: the suggestions, the roads of active events that contain the typed text (the
-- find field of 1002, 10021).
INSERT INTO ViewQuery VALUES (1007, 0,
	'SELECT DISTINCT Road FROM TrafficEvents WHERE Status = ''Active''
	AND (COALESCE(:10021, '''') = '''' OR Road LIKE ''%'' || :10021 || ''%'')
	ORDER BY Road');
