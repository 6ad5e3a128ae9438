-- Issue 15: the push token each user's device registered (mp_setUserPreferences.aspx).
ALTER TABLE Users ADD COLUMN PushDeviceToken TEXT;
