-- Row was-deleted of the note's items.
thisview:setTitle(rowEvents .. ', deleted ' .. thisview:getRowCount())
