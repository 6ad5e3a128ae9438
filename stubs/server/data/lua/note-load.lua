-- OnLoad of the scripted note form (view 1300): counts the openings in the property store and
-- shows the count and who started the app (set by the global script).
local stored = propertystore:getValue('noteOpens')
local opens = (tonumber(stored) or 0) + 1
propertystore:setValue('noteOpens', opens)
thisview:setTitle('New note by ' .. getUserID())
thisview:setStatus('Opened ' .. opens .. ' times since ' .. tostring(startedBy) .. ' signed in')
