-- OnFocus of the Notes field: a faulty script (it indexes a nil value).
local locked = nil
locked.reason = 'Notes are locked'
