-- OnUnFocus of the Title field.
thiscontrol:setLabel('Title')
