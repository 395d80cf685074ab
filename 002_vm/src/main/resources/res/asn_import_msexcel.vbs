' Reads the ASNs from the first column of the first sheet of the workbook named by the
' argument and prints them on one line: ASN=<asn> <asn> ...
Option Explicit
Dim xl, wb, ws, r, v, asn
Set xl = CreateObject("Excel.Application")
xl.Visible = False
Set wb = xl.Workbooks.Open(WScript.Arguments(0), 0, True)
Set ws = wb.Worksheets(1)
asn = ""
r = 1
Do
	v = Trim(CStr(ws.Cells(r, 1).Value))
	If v = "" Then Exit Do
	asn = asn & " " & v
	r = r + 1
Loop
wb.Close False
xl.Quit
WScript.Echo "ASN=" & Trim(asn)
