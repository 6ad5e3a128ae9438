-- Row will-add of the note's items (view 1301).
rowEvents = 'will add ' .. thisview:getRowCount()
