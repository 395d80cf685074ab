' Stand-in for the Variant Manager's export comparison script (see README): the stand-in cscript
' in stubs/bin does its work. Arguments: <output file> <new CSV> [<old CSV>]
WScript.Echo "run_vm_export.vbs needs the Variant Manager"
