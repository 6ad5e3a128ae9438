-- Stands in for the data server's queries of the inspection screens.
-- 900 InspectionList: every inspection.
INSERT INTO ViewQuery VALUES (900, 0,
	'SELECT InspectionID, Inspector, Condition FROM Inspections ORDER BY InspectionID');
-- 901 Inspection: the inspection the list row passed; dates also come as <Name>_sort ticks, and a
-- multi-select's codes as their display names (as the form matches them on a server screen).
INSERT INTO ViewQuery VALUES (901, 0,
	'SELECT InspectionID, EventID, Inspector, Phone, Lanes, AccessCode, Reopened, InspectedOn,
	InspectedOn AS InspectedOn_sort, Condition, Detail,
	(SELECT group_concat(DisplayName, '','') FROM cfg.ChoiceListConfig WHERE ChoiceListID = 903
		AND instr('','' || Hazards || '','', '','' || ChoiceValue || '','') > 0) AS Hazards, NearEventID, Crew, Tasks, Photo,
	Signature, Notes, ifnull(BadgeText, ''INSP-'' || InspectionID) AS Badge, ''<h3>Inspection '' || InspectionID || ''</h3>'' AS Summary
	FROM Inspections WHERE InspectionID = :InspectionID');
-- 903 CrewPick: the crew, with Selected set for those the inspection names.
INSERT INTO ViewQuery VALUES (903, 0,
	'SELECT CrewID, Name, CASE WHEN instr('','' || (SELECT Crew FROM Inspections WHERE InspectionID = :InspectionID) || '','',
	'','' || CrewID || '','') > 0 THEN ''1'' ELSE '''' END AS Selected FROM Crew ORDER BY CrewID');
-- 904 EventPick: the active events a lookup picks from, narrowed by the typed text.
INSERT INTO ViewQuery VALUES (904, 0,
	'SELECT EventID, Title FROM TrafficEvents WHERE Status = ''Active''
	AND (:FindText IS NULL OR Title LIKE ''%'' || :FindText || ''%'') ORDER BY EventID');
-- 905 TaskRows: the list builder's rows (none from the server; the form's Tasks value fills them).
INSERT INTO ViewQuery VALUES (905, 0, 'SELECT NULL AS Task, NULL AS Done WHERE 0');
-- 910 CallBack: the inspection's inspector, phone and notes.
INSERT INTO ViewQuery VALUES (910, 0,
	'SELECT InspectionID, Inspector, Phone, Notes FROM Inspections WHERE InspectionID = :InspectionID');
-- 912 CallList: every inspection's inspector and phone.
INSERT INTO ViewQuery VALUES (912, 0,
	'SELECT InspectionID, Inspector, Phone FROM Inspections ORDER BY InspectionID');
-- 913 EventDrop: the active events, for the add form's dropdown.
INSERT INTO ViewQuery VALUES (913, 0,
	'SELECT EventID, Title FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
-- 914 EventNear: the active events nearest the position sent first, narrowed by any typed text.
INSERT INTO ViewQuery VALUES (914, 0,
	'SELECT EventID, Title FROM TrafficEvents WHERE Status = ''Active''
	AND (:FindText IS NULL OR Title LIKE ''%'' || :FindText || ''%'')
	ORDER BY (Latitude - CAST(:PyxLat AS REAL)) * (Latitude - CAST(:PyxLat AS REAL))
		+ (Longitude - CAST(:PyxLong AS REAL)) * (Longitude - CAST(:PyxLong AS REAL)), EventID');
