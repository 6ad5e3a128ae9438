-- OnLoad of the find screen (view 1303).
thisview:setTitle('Find notes of ' .. getUserID())
