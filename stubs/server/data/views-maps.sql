-- Adds to the stand-in view queries (views.sql) those of the maps and location screens.
-- MapLocation is 'address|city|state|zip|country|name|lat|lon'. :PyxLat and :PyxLong are the
-- position the request carries (its PyxLat/PyxLong headers), NULL when it carries none.

-- 1100 EventMap: the active events with their places.
INSERT INTO ViewQuery VALUES (1100, 0,
	'SELECT EventID, Title, Road || ''||NY||USA|'' || Title || ''|'' || Latitude || ''|'' || Longitude AS MapLocation
	FROM TrafficEvents WHERE Status = ''Active'' AND Latitude IS NOT NULL AND Longitude IS NOT NULL ORDER BY EventID');
-- 1101 EventsNearMe: the active events within about 0.22 degrees of the position sent, nearest first.
INSERT INTO ViewQuery VALUES (1101, 0,
	'SELECT EventID, Title, Road FROM TrafficEvents
	WHERE Status = ''Active'' AND (Latitude - CAST(:PyxLat AS REAL)) * (Latitude - CAST(:PyxLat AS REAL))
		+ (Longitude - CAST(:PyxLong AS REAL)) * (Longitude - CAST(:PyxLong AS REAL)) < 0.05
	ORDER BY (Latitude - CAST(:PyxLat AS REAL)) * (Latitude - CAST(:PyxLat AS REAL))
		+ (Longitude - CAST(:PyxLong AS REAL)) * (Longitude - CAST(:PyxLong AS REAL)), EventID');
-- 1102 EventPlace: the event the map's balloon or the near-me row passed.
INSERT INTO ViewQuery VALUES (1102, 0,
	'SELECT EventID, Title, Road, Road || ''||NY||USA|'' || Title || ''|'' || Latitude || ''|'' || Longitude AS MapLocation
	FROM TrafficEvents WHERE EventID = :EventID');
-- 1103 EventPlaceMap: that event's place, for the form's static map.
INSERT INTO ViewQuery VALUES (1103, 0,
	'SELECT EventID, Road || ''||NY||USA|'' || Title || ''|'' || Latitude || ''|'' || Longitude AS MapLocation
	FROM TrafficEvents WHERE EventID = :EventID');
