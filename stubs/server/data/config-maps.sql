-- Adds to the stand-in configuration (config.sql) the maps and location screens:
-- the events on a map (screen 1100, view 1100 in map mode), the events near the user's position
-- (screen 1101, view 1101 with GPS on), and an event's place (form 1102, view 1102) whose screen
-- host shows the event on a static map (hosted list 1103, view 1103 in map mode). The startup
-- list's options menu opens the map and the near-me list.

-- ScreenType: 7 LIST, 1 FORM.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1100, 'EventsMap', 7, 11, 0, 'Events Map', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1101, 'EventsNearMe', 7, 11, 0, 'Events Near Me', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1102, 'EventPlace', 1, 11, 0, 'Event Place', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (1103, 'EventPlaceMap', 7, 11, 0, 'Event Place Map', 0, 0, 0);

-- TouchExtendedDataMode 9: STANDARD_MAP. EnableGps 1: coarse (network) position; GpsWaitTime in seconds.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (1100, 1100, 'EventMap', 'Events Map', 1, 1, 0, 9, 9, 2, 'No traffic events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, UploadMode, EmptyDataText,
	EnableGps, GpsWaitMessage, GpsErrorMessage, GpsWaitTime, GpsStaleTime)
	VALUES (1101, 1101, 'EventsNearMe', 'Events Near Me', 1, 1, 1, 0, 0, 2, 'No traffic events near you.',
	1, 'Finding your position...', 'Your position is not known, so events near you cannot be listed.', 2, 0);
-- The place form asks for the position too (no error text: without a fix it loads anyway), so
-- its My Location item has the view's GPS settings to go by.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, UploadMode, EmptyDataText,
	EnableGps, GpsWaitMessage, GpsWaitTime, GpsStaleTime)
	VALUES (1102, 1102, 'EventPlace', 'Event Place', 1, 1, 0, 0, 0, 2, 'This event is no longer listed.', 1, 'Finding your position...', 2, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, TouchExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (1103, 1103, 'EventPlaceMap', 'Event Place Map', 1, 1, 0, 9, 9, 2, 'No place for this event.', 0);

-- MapLocation holds 'address|city|state|zip|country|name|lat|lon'; OnClickBehavior 12 (map) makes
-- it the map column. Type 20: screen host (LaunchScreenID/LaunchViewID; MinValue is its height).
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11001, 1100, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11002, 1100, 'Title', 'Event', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, OnClickBehavior) VALUES (11003, 1100, 'MapLocation', 'Place', 0, 0, 3, 0, 0, 0, 12);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11011, 1101, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11012, 1101, 'Title', 'Event', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11013, 1101, 'Road', 'Road', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11021, 1102, 'EventID', 'ID', 0, 1, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11022, 1102, 'Title', 'Event', 7, 1, 2, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11023, 1102, 'Road', 'Road', 7, 1, 3, 1, 0, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, OnClickBehavior) VALUES (11024, 1102, 'MapLocation', 'Place', 7, 1, 4, 0, 0, 0, 12);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, LaunchScreenID, LaunchViewID, MinValue)
	VALUES (11025, 1102, 'PlaceMap', 'Place', 20, 1, 5, 1, 0, 0, 1103, 1103, '200');
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (11031, 1103, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, OnClickBehavior) VALUES (11032, 1103, 'MapLocation', 'Place', 0, 0, 2, 0, 0, 0, 12);

-- CommandID 1: navigate (Gesture 1: the tap on a row or balloon); 12: map; 21: refresh; 52: my location.
INSERT INTO MenuConfig VALUES (11, 1, 'Events Map', 1100, 1100, NULL, 0, 0, 0, 11, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Events Near Me', 1101, 1101, NULL, 0, 0, 0, 12, 0);
INSERT INTO MenuConfig VALUES (1100, 1, 'Event Place', 1102, 1102, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1101, 21, 'Refresh', 0, 0, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (1101, 1, 'Event Place', 1102, 1102, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1102, 12, 'Map', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1102, 52, 'My Location', 0, 0, NULL, 0, 0, 0, 2, 0);
