-- Stands in for the part of the data server's configuration that the Options and About tests (Options, About,
-- configuration refresh, crash screen) needs: the About screen's header (property 107) and footer
-- (property 106), and an About item in the startup list's options menu (command 36), which offers
-- a signed-in user New configuration, Clear cache and Delete all records.
INSERT INTO AppPropertyConfig VALUES (107, 'Traffic events, incidents and road work across the state.');
INSERT INTO AppPropertyConfig VALUES (106, 'Questions or problems: help@example.org');
INSERT INTO MenuConfig VALUES (11, 36, 'About', 0, 0, NULL, 0, 0, 0, 90, 0);
