-- Stands in for the data server's view queries: which SQL over its records answers each view of
-- the configuration. Its result columns are named after the view's ControlNames. A :Name is bound
-- to the request's parameter of that name (the context, find and paging values), or NULL; :UserID
-- is the signed-in user and :BaseURL the server's address as the request reached it. PageSize > 0
-- sends that many rows at a time and flags that more remain.

CREATE TABLE ViewQuery (ViewID INTEGER PRIMARY KEY, PageSize INTEGER NOT NULL, QuerySQL TEXT NOT NULL);
-- 21 EventList: the active events, the most severe first.
INSERT INTO ViewQuery VALUES (21, 0,
	'SELECT EventID, Title, Road, Severity FROM TrafficEvents WHERE Status = ''Active''
	ORDER BY CASE Severity WHEN ''Major'' THEN 1 WHEN ''Moderate'' THEN 2 ELSE 3 END, EventID');
-- 22 EventDetail: the event whose EventID the list row passed, with its camera image.
INSERT INTO ViewQuery VALUES (22, 0,
	'SELECT EventID, Title, Road, Severity, Description, Latitude, Longitude,
	:BaseURL || ''camera/'' || EventID || ''.png'' AS Camera
	FROM TrafficEvents WHERE EventID = :EventID');
