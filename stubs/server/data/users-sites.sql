-- Stands in for the data server's sites (screen data additions; the Sites tables are in
-- users-sign-in.sql): the site "recent" keeps 11 recent items (app property 220).
INSERT INTO Sites VALUES ('recent', 0);
INSERT INTO SiteProperties VALUES ('recent', 220, '11');
