-- Row will-delete of the note's items.
rowEvents = 'will delete ' .. thisview:getRowCount()
