-- OnChange of the Urgent check box: asks before marking the note urgent, and logs the change
-- to the server.
if thiscontrol:getValue() then
	if ask('Mark this note urgent?') == dialog.yes then
		thiscontrol:setLabel('URGENT')
		logMessage('Note marked urgent by ' .. getUserID())
	else
		thiscontrol:setValue(false)
	end
end
