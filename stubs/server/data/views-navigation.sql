-- Stands in for the data server's view queries (navigation additions): the views of screens 801-807.
INSERT INTO ViewQuery VALUES (801, 0, 'SELECT EventID, Title, Severity FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
INSERT INTO ViewQuery VALUES (802, 0, 'SELECT EventID, Road, EventType, Severity FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
INSERT INTO ViewQuery VALUES (803, 0, 'SELECT :BaseURL || ''camera/'' || EventID || ''.png'' AS CarouselImage, Title, EventID
	FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
INSERT INTO ViewQuery VALUES (804, 0, 'SELECT EventID, Title, Road FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
INSERT INTO ViewQuery VALUES (805, 0, 'SELECT EventID, Road, Severity FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
-- 806, the chart: active events per severity (the server draws it as a bar chart).
INSERT INTO ViewQuery VALUES (806, 0, 'SELECT Severity, count(*) AS Events FROM TrafficEvents WHERE Status = ''Active''
	GROUP BY Severity ORDER BY CASE Severity WHEN ''Major'' THEN 1 WHEN ''Moderate'' THEN 2 ELSE 3 END');
-- 807, every event, three a page: NextID is the key sent, and the next page starts after it; a
-- row with no event after it has none, so the last page offers no More.
INSERT INTO ViewQuery VALUES (807, 3, 'SELECT EventID, Title, CASE WHEN EXISTS (SELECT 1 FROM TrafficEvents n
	WHERE n.EventID > TrafficEvents.EventID) THEN EventID END AS NextID FROM TrafficEvents
	WHERE EventID > coalesce(:NextID, 0) ORDER BY EventID');
INSERT INTO ViewQuery VALUES (808, 0, 'SELECT EventID, Title FROM TrafficEvents WHERE Status = ''Closed'' ORDER BY EventID');
-- 809, the desk's list: its rows carry the Title too, the name column its hosted detail (a form) requires.
INSERT INTO ViewQuery VALUES (809, 0, 'SELECT EventID, Title, Road FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
INSERT INTO ViewQuery VALUES (810, 0, 'SELECT EventID, Title, Description FROM TrafficEvents WHERE EventID = :EventID');
INSERT INTO ViewQuery VALUES (812, 0, 'SELECT EventID, Title FROM TrafficEvents WHERE EventID = :EventID');
INSERT INTO ViewQuery VALUES (813, 0, 'SELECT RoadID, Road, Condition FROM RoadConditions ORDER BY RoadID');
INSERT INTO ViewQuery VALUES (814, 0, 'SELECT RoadID, Road, Condition FROM RoadConditions WHERE RoadID = :RoadID');
INSERT INTO ViewQuery VALUES (815, 0, 'SELECT EventID, Road FROM TrafficEvents WHERE Status = ''Active'' ORDER BY EventID');
