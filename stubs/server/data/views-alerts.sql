-- Alerts. 1500 AlertSettings: the signed-in user's push registration.
INSERT INTO ViewQuery VALUES (1500, 0, 'SELECT UserID, PushDeviceToken FROM Users WHERE UserID = :UserID AND PushDeviceToken IS NOT NULL');
-- 1501 IncidentReports (protected): every event with its type.
INSERT INTO ViewQuery VALUES (1501, 0, 'SELECT EventID, Title, EventType FROM TrafficEvents ORDER BY EventID');
-- 1502 IncidentSignIn: the content sign-in form opens empty.
INSERT INTO ViewQuery VALUES (1502, 0, 'SELECT UserID, '''' AS Password FROM Users WHERE 0');
