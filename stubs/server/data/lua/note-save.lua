-- OnSave of the scripted note: a note without a title is not saved.
if thisview:getControl('Title'):getValue() == '' then
	inform('A note needs a title.')
	cancelSave()
end
