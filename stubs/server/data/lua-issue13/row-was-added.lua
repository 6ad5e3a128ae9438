-- Row was-added of the note's items.
thisview:setTitle(rowEvents .. ', added ' .. thisview:getRowCount())
