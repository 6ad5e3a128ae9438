-- OnFocus of the Title field.
thiscontrol:setLabel('Title (editing)')
