<?xml version="1.0"?>
<!-- The page of a scored tac01 game: each agent's travel packages, utility, penalty and expense. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/alloc">
<html>
<head><title>tac01 game <xsl:value-of select="gameID"/></title></head>
<body>
<h1>tac01 game <xsl:value-of select="gameID"/></h1>
<xsl:for-each select="list/agentTuple">
<h2>Agent <xsl:value-of select="agentID"/></h2>
<p>Utility <xsl:value-of select="utility"/>, penalty <xsl:value-of select="penalty"/>,
expense <xsl:value-of select="expense"/>, score <xsl:value-of select="utility - penalty - expense"/></p>
<table border="1">
<tr><th>client</th><th>arrival</th><th>departure</th><th>premium hotel</th><th>entertainment 1</th><th>entertainment 2</th><th>entertainment 3</th></tr>
<xsl:for-each select="list/clientTuple">
<tr><td><xsl:value-of select="clientID"/></td><td><xsl:value-of select="arrival"/></td>
<td><xsl:value-of select="departure"/></td><td><xsl:value-of select="hotel"/></td>
<td><xsl:value-of select="ent1"/></td><td><xsl:value-of select="ent2"/></td><td><xsl:value-of select="ent3"/></td></tr>
</xsl:for-each>
</table>
</xsl:for-each>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
