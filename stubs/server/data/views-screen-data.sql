-- Stands in for the data server's view queries (screen data additions): the detour views of
-- config-screen-data.sql.
INSERT INTO ViewQuery VALUES (851, 0, 'SELECT DetourID, Road, Status FROM Detours WHERE DetourID = 1');
INSERT INTO ViewQuery VALUES (852, 0, 'SELECT DetourID, Road, Status FROM Detours WHERE DetourID = 2');
INSERT INTO ViewQuery VALUES (853, 0, 'SELECT DetourID, Road, Status FROM Detours WHERE DetourID = 3');
INSERT INTO ViewQuery VALUES (854, 0, 'SELECT DetourID, Road, Status FROM Detours WHERE DetourID = :DetourID');
-- 855, every detour, two a page (NextID as in views-navigation.sql's 807).
INSERT INTO ViewQuery VALUES (855, 2, 'SELECT DetourID, Road, CASE WHEN EXISTS (SELECT 1 FROM Detours n
	WHERE n.DetourID > Detours.DetourID) THEN DetourID END AS NextID FROM Detours
	WHERE DetourID > coalesce(:NextID, 0) ORDER BY DetourID');
-- 860-871, the twelve legs of screen 857: the first detour, named with its leg.
INSERT INTO ViewQuery WITH RECURSIVE leg(n) AS (SELECT 1 UNION ALL SELECT n + 1 FROM leg WHERE n < 12)
	SELECT 859 + n, 0, 'SELECT DetourID, Road || '' (leg ' || n || ')'' AS Road FROM Detours WHERE DetourID = 1' FROM leg;
