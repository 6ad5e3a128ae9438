-- OnChange of the offline closure's Notes (control 14212): keeps the typed notes in the synced
-- data store, reads them back, counts the synced closures and shows both in the form's status.
datastore:setValue('closureNotes', thiscontrol:getValue())
local kept = datastore:getValue('closureNotes')
local closures = datastore:scalarQuery('SELECT count(*) FROM LaneClosures')
thisview:setStatus('Kept: ' .. tostring(kept) .. ' (' .. tostring(closures) .. ' closures)')
