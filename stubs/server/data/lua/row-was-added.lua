-- Row was-added of the note's items. The status shows it, as a list's title is rebuilt from its
-- rows whenever they change.
thisview:setStatus(rowEvents .. ', added ' .. thisview:getRowCount())
