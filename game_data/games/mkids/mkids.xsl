<?xml version="1.0"?>
<!-- The page of a scored mkids game: each agent's tasks, its commitments (valid or not), score,
     expense and trades. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/game">
<html>
<head><title>mkids game <xsl:value-of select="gameID"/></title></head>
<body>
<h1>mkids game <xsl:value-of select="gameID"/></h1>
<xsl:for-each select="commitments/list/agentTuple">
<xsl:variable name="agent" select="agentID"/>
<h2>Agent <xsl:value-of select="$agent"/></h2>
<p>Score <xsl:value-of select="Score"/>, expense <xsl:value-of select="Expense"/></p>
<h3>Tasks</h3>
<table border="1">
<tr><th>task</th><th>value</th><th>deadline</th><th>resources (type: units)</th><th>requires task</th></tr>
<xsl:for-each select="/game/preferences/list/agentTuple[agentID = $agent]/list/taskPrefTuple">
<tr><td><xsl:value-of select="taskID"/></td><td><xsl:value-of select="value"/></td>
<td><xsl:value-of select="deadline"/></td>
<td><xsl:for-each select="requiredResources/resource"><xsl:value-of select="type"/>: <xsl:value-of select="quantity"/>; </xsl:for-each></td>
<td><xsl:value-of select="requiredTask"/></td></tr>
</xsl:for-each>
</table>
<h3>Commitments</h3>
<table border="1">
<tr><th>task</th><th>slot</th><th>ms into the game</th><th>valid</th></tr>
<xsl:for-each select="list/commitmentTuple">
<tr><td><xsl:value-of select="taskID"/></td><td><xsl:value-of select="commitToSlot"/></td>
<td><xsl:value-of select="timestamp"/></td><td><xsl:value-of select="valid"/></td></tr>
</xsl:for-each>
</table>
<h3>Trades</h3>
<table border="1">
<tr><th></th><th>auction</th><th>units</th><th>price</th></tr>
<xsl:for-each select="/game/transactions/list/agentTuple[agentID = $agent]/buy/list/*">
<tr><td>buy</td><td><xsl:value-of select="auctionID"/></td><td><xsl:value-of select="quantity"/></td><td><xsl:value-of select="price"/></td></tr>
</xsl:for-each>
<xsl:for-each select="/game/transactions/list/agentTuple[agentID = $agent]/sell/list/*">
<tr><td>sell</td><td><xsl:value-of select="auctionID"/></td><td><xsl:value-of select="quantity"/></td><td><xsl:value-of select="price"/></td></tr>
</xsl:for-each>
</table>
</xsl:for-each>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
