-- Row was-deleted of the note's items.
thisview:setStatus(rowEvents .. ', deleted ' .. thisview:getRowCount())
