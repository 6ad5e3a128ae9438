-- OnChange of the Locked check box: a faulty script (it indexes a nil value).
local lock = nil
lock.reason = 'Notes are locked'
