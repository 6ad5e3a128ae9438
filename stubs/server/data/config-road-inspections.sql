-- Stands in for the data server's configuration of the inspection screens: a list of
-- road inspections (screen 900, from the "Inspections" menu of the startup list), an edit form
-- that uses every control type (901), an add form (902), and the screens its lookup (904),
-- association (903) and list builder (905) open; the add form's lookups open 913 and 914.

INSERT INTO EntityConfig VALUES (900, 'Inspection', 0, 'InspectionID', 'Inspector', 0, 0, 'Inspections', 'Inspections', 0, 0);
INSERT INTO EntityConfig VALUES (901, 'Crew Member', 0, 'CrewID', 'Name', 0, 0, 'Crew', 'Crew', 0, 0);
INSERT INTO EntityConfig VALUES (902, 'Crew Contact', 0, 'ContactRowID', 'DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN', 0, 0, 'Crew Contacts', 'CrewContacts', 0, 0);

-- ScreenType: 7 LIST, 1 FORM, 4 ADD. DisplayQuickFind 1 on the lookup's screen: search and pick.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (900, 'Inspections', 7, 900, 0, 'Inspections', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (901, 'Inspection', 1, 900, 0, 'Inspection', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (902, 'NewInspection', 4, 900, 0, 'New Inspection', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (903, 'CrewPick', 7, 901, 0, 'Crew', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, DisplayQuickFind)
	VALUES (904, 'EventPick', 7, 11, 0, 'Events', 0, 0, 1, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (905, 'TaskRows', 7, 900, 0, 'Tasks', 0, 0, 1);
-- The add form's lookups: 913 without quick find (a dropdown of the prefetched events); 914
-- with quick find, prefetched near the device (its view asks for the position, EnableGps 1).
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack)
	VALUES (913, 'EventDrop', 7, 11, 0, 'Events', 0, 0, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, DisplayQuickFind)
	VALUES (914, 'EventNear', 7, 11, 0, 'Events near', 0, 0, 1, 1);

-- 906: an add screen that fills itself from a device contact (its alias ends in _DeviceContacts);
-- its Save shows on the empty form, as Save is what opens the contact picker.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, EnableSaveUnconditionally)
	VALUES (906, 'NewCrewContact', 4, 902, 0, 'Crew_DeviceContacts', 0, 0, 1, 1);
-- 907: the same, adding a new device contact first (its alias ends in _DeviceContactsADD).
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, EnableSaveUnconditionally)
	VALUES (907, 'AddCrewContact', 4, 902, 0, 'Crew_DeviceContactsADD', 0, 0, 1, 1);

-- UploadMode 1: synchronous, with the server's confirmation in a toast. ExtendedDataMode 4
-- (inline explosion on all rows) for the list builder's rows: each row shows its own controls;
-- CacheType 0 (manual refresh) there, as its rows come from the form's value: a list builder
-- that reloads when its form resumes sets the form's loaded values again over the user's edits.
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (900, 900, 'InspectionList', 'Inspections', 1, 1, 1, 0, 2, 'No inspections.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (901, 901, 'Inspection', 'Inspection', 1, 1, 0, 0, 1, 'This inspection is gone.', 0);
-- The add form sends the device's position with its upload (EnableGps 1: coarse; no error text,
-- so without a fix it saves anyway after GpsWaitTime seconds; GpsStaleTime 0: any age).
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText,
	EnableGps, GpsWaitTime, GpsStaleTime)
	VALUES (902, 902, 'NewInspection', 'New Inspection', 1, 1, 0, 0, 1, NULL, 1, 2, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (903, 903, 'CrewPick', 'Crew', 1, 1, 0, 0, 2, 'No crew.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, QueryFirst)
	VALUES (904, 904, 'EventPick', 'Events', 1, 1, 0, 0, 2, 'No events.', 0, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (905, 905, 'TaskRows', 'Tasks', 1, 0, 0, 4, 2, NULL, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (913, 913, 'EventDrop', 'Events', 1, 1, 0, 0, 2, 'No events.', 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps, QueryFirst)
	VALUES (914, 914, 'EventNear', 'Events near', 1, 1, 0, 0, 2, 'No events near.', 1, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (906, 906, 'NewCrewContact', 'Crew Contact', 1, 1, 0, 0, 1, NULL, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (907, 907, 'AddCrewContact', 'Crew Contact', 1, 1, 0, 0, 1, NULL, 0);

-- Style 900: black 10 pt text on no background (16711935 is the "unset" colour), for the controls
-- that need a style (the region, the signature). Another data file may create the table too.
CREATE TABLE IF NOT EXISTS StyleConfig (StyleID INTEGER PRIMARY KEY, StyleName TEXT, FontPoint INTEGER,
	FontBold INTEGER, FontItalic INTEGER, FontUnderline INTEGER, FontColor INTEGER, FontFamily TEXT,
	BackgroundColor INTEGER, BackgroundColor2 INTEGER, BorderStyle INTEGER, BorderColor INTEGER, Padding TEXT);
INSERT INTO StyleConfig (StyleID, StyleName, FontPoint, FontBold, FontItalic, FontUnderline, FontColor, FontFamily,
	BackgroundColor, BackgroundColor2, BorderStyle, BorderColor, Padding)
	VALUES (900, 'InspectionField', 0, 0, 0, 0, -16777216, NULL, 16711935, 16711935, 0, 16711935, '');

-- Type: 0 column, 1 checkbox, 2 choice, 3 multi-select, 5 date, 6 dependent choice, 7 edit,
-- 11 separator, 14 region, 17 association, 18 image, 19 button, 20 screen container, 21 HTML,
-- 24 signature, 25 list builder, 26 QR. Editable: 0 no, 1 yes, 2 required. InputMask: for an
-- edit field 6 phone, 3 number, 13 password (sent encrypted); for a choice the choice list; for
-- an association or list builder "min,max". A date's MinValue/MaxValue are ticks
-- (2020-01-01 and 2030-01-01); a signature's are its height and width (negative: in pixels).
-- An edit field with a launch screen is a lookup.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (9000, 900, 'InspectionID', 'ID', 0, 0, 1, 0, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (9001, 900, 'Inspector', 'Inspector', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES (9002, 900, 'Condition', 'Condition', 0, 0, 3, 1, 0, 0);

INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, InputMask, MaxLength, MinValue, MaxValue, LaunchScreenID, LaunchViewID, SectionControlID, ParentControlID, OnClickBehavior, UploadDefault, StyleID, LabelStyleID) VALUES
	(9100, 901, 'InspectionID', 'ID', 7, 1, 1, 0, 0, 1, NULL, 0, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9101, 901, 'Inspector', 'Inspector', 7, 1, 2, 1, 2, 1, NULL, 20, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9102, 901, 'Phone', 'Phone', 7, 1, 3, 1, 1, 1, '6', 0, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9103, 901, 'Lanes', 'Lanes closed', 7, 1, 4, 1, 1, 1, '3', 2, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9104, 901, 'AccessCode', 'Access code', 7, 1, 5, 1, 1, 1, '13', 8, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9105, 901, 'Reopened', 'Lanes reopened', 1, 1, 6, 1, 1, 1, NULL, 0, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9106, 901, 'InspectedOn', 'Inspected', 5, 1, 7, 1, 1, 1, NULL, 0, '637134336000000000', '640290528000000000', 0, 0, 0, 0, 0, NULL, 0, 0),
	(9107, 901, 'Findings', 'Findings', 14, 1, 8, 1, 1, 1, NULL, 0, NULL, NULL, 0, 0, 0, 0, 0, NULL, 900, 900),
	(9108, 901, 'Condition', 'Condition', 2, 1, 9, 1, 1, 1, '900', 0, NULL, NULL, 0, 0, 9107, 0, 0, NULL, 0, 0),
	(9109, 901, 'Detail', 'Detail', 6, 1, 10, 1, 1, 1, NULL, 0, NULL, NULL, 0, 0, 9107, 9108, 0, NULL, 0, 0),
	(9110, 901, 'Hazards', 'Hazards', 3, 1, 11, 1, 1, 1, '903', 0, NULL, NULL, 0, 0, 9107, 0, 0, NULL, 0, 0),
	(9111, 901, 'Rule', NULL, 11, 1, 12, 1, 0, 0, NULL, 0, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9112, 901, 'NearEventID', 'Near event', 7, 1, 13, 1, 1, 1, NULL, 0, NULL, NULL, 904, 904, 0, 0, 0, NULL, 0, 0),
	(9113, 901, 'Crew', 'Crew', 17, 1, 14, 1, 1, 1, '1,3', 0, NULL, NULL, 903, 903, 0, 0, 0, 'Crew', 0, 0),
	(9114, 901, 'Tasks', 'Tasks', 25, 1, 15, 1, 1, 1, '0,5', 0, NULL, NULL, 905, 905, 0, 0, 0, NULL, 0, 0),
	(9115, 901, 'Photo', 'Photo', 18, 1, 16, 1, 1, 1, NULL, 0, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9116, 901, 'Signature', 'Signature', 24, 1, 17, 1, 1, 1, NULL, 0, '-80', '-240', 0, 0, 0, 0, 0, NULL, 900, 900),
	(9117, 901, 'Badge', 'Badge', 26, 1, 18, 1, 0, 1, NULL, 0, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9118, 901, 'Summary', NULL, 21, 1, 19, 1, 0, 0, NULL, 0, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9119, 901, 'CallInspector', 'Call inspector', 19, 1, 20, 1, 1, 0, NULL, 0, NULL, NULL, 0, 0, 0, 0, 7, NULL, 0, 0),
	(9120, 901, 'Notes', 'Notes', 7, 1, 21, 1, 1, 1, NULL, 200, NULL, NULL, 0, 0, 0, 0, 0, NULL, 0, 0),
	(9121, 901, 'OtherInspections', 'Other inspections', 20, 1, 22, 1, 0, 1, NULL, 0, NULL, NULL, 900, 900, 0, 0, 0, NULL, 0, 0);
-- The call button (OnClickBehavior 7, dial) dials its target control's value, the phone.
UPDATE ControlConfig SET TargetScreenHostID = 9102 WHERE ControlID = 9119;

INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, InputMask, MaxLength, UploadDefault) VALUES
	(9201, 902, 'Inspector', 'Inspector', 7, 1, 1, 1, 2, 1, NULL, 20, NULL),
	(9202, 902, 'Lanes', 'Lanes closed', 7, 1, 2, 1, 1, 1, '3', 2, NULL),
	(9203, 902, 'Reopened', 'Lanes reopened', 1, 1, 3, 1, 1, 1, NULL, 0, '0'),
	(9204, 902, 'Condition', 'Condition', 2, 1, 4, 1, 1, 1, '900', 0, NULL),
	(9205, 902, 'Notes', 'Notes', 7, 1, 5, 1, 1, 1, NULL, 200, NULL);
-- The add form's lookups (InputMask 12: the location one starts at the device's position).
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, InputMask, LaunchScreenID, LaunchViewID, StyleID) VALUES
	(9206, 902, 'NearEventID', 'Near event', 7, 1, 6, 1, 1, 1, NULL, 913, 913, 0),
	(9207, 902, 'EventID', 'Event', 7, 1, 7, 1, 1, 1, '12', 914, 914, 900);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES
	(9700, 913, 'EventID', 'ID', 0, 0, 1, 0, 0, 0),
	(9701, 913, 'Title', 'Event', 0, 0, 2, 1, 0, 0),
	(9710, 914, 'EventID', 'ID', 0, 0, 1, 0, 0, 0),
	(9711, 914, 'Title', 'Event', 0, 0, 2, 1, 0, 0);

INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES
	(9300, 903, 'CrewID', 'ID', 0, 0, 1, 0, 0, 0),
	(9301, 903, 'Name', 'Name', 0, 0, 2, 1, 0, 0),
	(9302, 903, 'Selected', 'Selected', 0, 0, 3, 0, 0, 0),
	(9400, 904, 'EventID', 'ID', 0, 0, 1, 0, 0, 0),
	(9401, 904, 'Title', 'Event', 0, 0, 2, 1, 0, 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, FindField) VALUES
	(9402, 904, 'FindText', 'Event', 7, 2, 3, 1, 1, 1, 1),
	(9712, 914, 'FindText', 'Event', 7, 2, 3, 1, 1, 1, 1);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES
	(9801, 905, 'Task', 'Task', 7, 1, 1, 1, 1, 0),
	(9802, 905, 'Done', 'Done', 1, 1, 2, 1, 1, 0);
-- The contact's name and chosen phone number, by the names the contact integration fills.
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel) VALUES
	(9601, 906, 'DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN', 'Name', 7, 1, 1, 1, 2, 1),
	(9602, 906, 'DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN', 'Phone', 7, 1, 2, 1, 1, 1),
	(9611, 907, 'DEVICE_INTEGRATION_CONTACT_FIRSTLAST_COLUMN', 'Name', 7, 1, 1, 1, 2, 1),
	(9612, 907, 'DEVICE_INTEGRATION_CONTACT_NUMBER_COLUMN', 'Phone', 7, 1, 2, 1, 1, 1);

-- Choice lists: 900 condition (its choices name the child list of the detail), 901-902 details,
-- 903 hazards. Another data file may create the table too, hence IF NOT EXISTS and named columns.
CREATE TABLE IF NOT EXISTS ChoiceListConfig (ChoiceListID INTEGER, ChoiceValue TEXT, DisplayName TEXT,
	ChoiceOrder INTEGER, ResourceID INTEGER, ChildChoiceListID INTEGER);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (900, 'OK', 'Good', 1, 0, 0);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (900, 'DMG', 'Damaged', 2, 0, 901);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (900, 'CLS', 'Closed', 3, 0, 902);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (901, 'POT', 'Pothole', 1, 0, 0);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (901, 'CRK', 'Cracking', 2, 0, 0);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (902, 'FLD', 'Flooding', 1, 0, 0);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (902, 'STR', 'Structural', 2, 0, 0);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (903, 'DEB', 'Debris', 1, 0, 0);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (903, 'ICE', 'Ice', 2, 0, 0);
INSERT INTO ChoiceListConfig (ChoiceListID, ChoiceValue, DisplayName, ChoiceOrder, ResourceID, ChildChoiceListID) VALUES (903, 'OIL', 'Oil spill', 3, 0, 0);

-- CommandID 1 navigate (Gesture 1: a tap on a row, 0: a menu item), 22 save (target 0: back).
INSERT INTO MenuConfig VALUES (11, 1, 'Inspections', 900, 900, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (900, 1, 'Inspection', 901, 901, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (900, 1, 'New Inspection', 902, 902, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (901, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (902, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (900, 1, 'New Crew Contact', 906, 906, NULL, 0, 0, 0, 3, 0);
INSERT INTO MenuConfig VALUES (900, 1, 'Add Crew Contact', 907, 907, NULL, 0, 0, 0, 5, 0);
INSERT INTO MenuConfig VALUES (906, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (907, 22, 'Save', 0, 0, NULL, 0, 0, 0, 1, 0);

-- Menu items that do what they say. The Inspections list's "Call list" (912) lists the
-- inspectors' phones; a row opens a call-back note (910) whose Next and Previous (CommandID 13,
-- 20) step through the list's rows and whose Save & Dial (50) saves the note and dials the
-- inspector's phone (the dial click-to, OnClickBehavior 7, of its Phone field). The inspection
-- form's "Mark lanes reopened" runs an action-only screen (911, EditMode 1): its view, never
-- shown, sends Reopened = 1 (SendOnUpload, UploadDefault) for the inspection.
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, EditMode)
	VALUES (910, 'CallBack', 1, 900, 0, 'Call back', 0, 0, 1, 0);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, EditMode)
	VALUES (911, 'MarkReopened', 1, 900, 0, 'Mark lanes reopened', 0, 0, 1, 1);
INSERT INTO ScreenConfig (ScreenID, ScreenName, ScreenType, EntityID, ParentEntityID, MenuAlias, IsStartupScreen, DataBehavior, AddToBackStack, EditMode)
	VALUES (912, 'CallList', 7, 900, 0, 'Call list', 0, 0, 1, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (910, 910, 'CallBack', 'Call back', 1, 1, 0, 0, 1, NULL, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (911, 911, 'MarkReopened', 'Mark lanes reopened', 1, 1, 0, 0, 1, NULL, 0);
INSERT INTO ViewConfig (ViewID, ScreenID, ViewName, DisplayName, ViewOrder, CacheType, ShowHeaderRow, ExtendedDataMode, UploadMode, EmptyDataText, EnableGps)
	VALUES (912, 912, 'CallList', 'Call list', 1, 1, 1, 0, 2, 'No inspections.', 0);
INSERT INTO ControlConfig (ControlID, ViewID, ControlName, Label, Type, Pane, ControlOrder, Visible, Editable, ShowLabel, InputMask, MaxLength, OnClickBehavior, SendOnUpload, UploadDefault) VALUES
	(9500, 910, 'InspectionID', 'ID', 7, 1, 1, 0, 0, 0, NULL, 0, 0, 0, NULL),
	(9501, 910, 'Inspector', 'Inspector', 7, 1, 2, 1, 0, 1, NULL, 0, 0, 0, NULL),
	(9502, 910, 'Phone', 'Phone', 7, 1, 3, 1, 1, 1, '6', 0, 7, 0, NULL),
	(9503, 910, 'Notes', 'Call notes', 7, 1, 4, 1, 1, 1, NULL, 200, 0, 0, NULL),
	(9510, 911, 'InspectionID', 'ID', 7, 1, 1, 0, 0, 0, NULL, 0, 0, 0, NULL),
	(9511, 911, 'Reopened', 'Lanes reopened', 7, 1, 2, 0, 1, 0, NULL, 0, 0, 1, '1'),
	(9520, 912, 'InspectionID', 'ID', 0, 0, 1, 0, 0, 0, NULL, 0, 0, 0, NULL),
	(9521, 912, 'Inspector', 'Inspector', 0, 0, 2, 1, 0, 0, NULL, 0, 0, 0, NULL),
	(9522, 912, 'Phone', 'Phone', 0, 0, 3, 1, 0, 0, NULL, 0, 0, 0, NULL);
INSERT INTO MenuConfig VALUES (900, 1, 'Call list', 912, 912, NULL, 0, 0, 0, 4, 0);
INSERT INTO MenuConfig VALUES (912, 1, 'Call back', 910, 910, NULL, 1, 1, 0, 1, 0);
INSERT INTO MenuConfig VALUES (910, 13, 'Next', 910, 910, NULL, 0, 0, 0, 1, 0);
INSERT INTO MenuConfig VALUES (910, 20, 'Previous', 910, 910, NULL, 0, 0, 0, 2, 0);
INSERT INTO MenuConfig VALUES (910, 50, 'Save & Dial', 0, 0, NULL, 0, 0, 0, 3, 0);
INSERT INTO MenuConfig VALUES (901, 1, 'Mark lanes reopened', 911, 911, NULL, 0, 0, 0, 2, 0);
