-- Push alerts, background refresh, DataGuard, protected content, the ad banner.
-- Property 36: the background cache check runs every 6 hours (it only registers an alarm).
-- Properties 92 (push), 94/143 (DataGuard) and 235/236 (ads) change what every user sees, so
-- they are left off here; the alerts and background tests set them in the downloaded config.
INSERT INTO AppPropertyConfig VALUES (36, '6');

-- Entity 1500: a user's alert registration (the stand-in's Users table), for screens 1500 and 1502.
INSERT INTO EntityConfig VALUES (1500, 'Alert Registration', 0, 'UserID', 'UserID', 0, 0, 'Alert Registrations', 'Users', 0, 0);

-- 1500 Alert Settings: the user's push registration (LIST, its responses cached for 1 hour and
-- fetched again in the background when older); its menu registers for or stops push alerts. A
-- push message can name it.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, CacheAge, CacheDepth, CacheRefresh)
	VALUES (1500, 'AlertSettings', 7, 1500, 0, 'Alert Settings', 0, 0, 1, 1, 5, 1);
-- 1501 Incident Reports: protected by the sign-in form 1502.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, AuthenticationScreenID)
	VALUES (1501, 'IncidentReports', 7, 11, 0, 'Incident Reports', 0, 0, 1, 1502);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, IsAuthenticationScreen)
	VALUES (1502, 'IncidentSignIn', 1, 1500, 0, 'Incident Reports Sign-In', 0, 0, 1, 1);

INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (1500, 1500, 'AlertSettings', 'Alert Settings', 1, 1, 1, 0, 2, 'Not registered for alerts.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (1501, 1501, 'IncidentReports', 'Incident Reports', 1, 1, 1, 0, 2, 'No incidents.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (1502, 1502, 'IncidentSignIn', 'Sign in for incident reports', 1, 1, 0, 0, 2, '', 0);

INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (15000, 1500, 'UserID', 'User', 0, 0, 1, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (15001, 1500, 'PushDeviceToken', 'Device', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (15010, 1501, 'EventID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (15011, 1501, 'Title', 'Incident', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (15012, 1501, 'EventType', 'Type', 0, 0, 3, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (15020, 1502, 'UserID', 'User ID', 7, 1, 1, 1, 1, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (15021, 1502, 'Password', 'Password', 7, 1, 2, 1, 1, 1);

-- The startup list's menu opens both screens; 53/54 register for or stop push alerts; 140 ends
-- the content sign-in; 22 saves the sign-in form.
INSERT INTO MenuConfig VALUES (11, 1, 'Alert Settings', 1500, 1500, NULL, 0, 0, 0, 1500, 0);
INSERT INTO MenuConfig VALUES (11, 1, 'Incident Reports', 1501, 1501, NULL, 0, 0, 0, 1501, 0);
INSERT INTO MenuConfig VALUES (1500, 53, 'Get Alerts', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1500, 54, 'Stop Alerts', 0, 0, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (1501, 140, 'Sign Out of Incidents', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (1502, 22, 'Sign In', 0, 0, NULL, 0, 0, 0, 1, 0);
