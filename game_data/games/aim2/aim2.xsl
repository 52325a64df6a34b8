<?xml version="1.0"?>
<!-- The page of a scored aim2 game: each agent's tasks, where they finish, and its score. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/game">
<html>
<head><title>aim2 game <xsl:value-of select="gameID"/></title></head>
<body>
<h1>aim2 game <xsl:value-of select="gameID"/></h1>
<xsl:for-each select="allocations/list/agentTuple">
<xsl:variable name="agent" select="agentID"/>
<h2>Agent <xsl:value-of select="$agent"/></h2>
<p>Utility <xsl:value-of select="utility"/>, penalty <xsl:value-of select="penalty"/>,
expense <xsl:value-of select="expense"/>, score <xsl:value-of select="score"/></p>
<table border="1">
<tr><th>task</th><th>value</th><th>deadline</th><th>air</th><th>land1</th><th>land2</th><th>maritime</th><th>finishes in slot</th></tr>
<xsl:for-each select="/game/preferences/list/agentTuple[agentID = $agent]/list/taskTuple">
<xsl:variable name="task" select="taskID"/>
<tr><td><xsl:value-of select="taskID"/></td><td><xsl:value-of select="value"/></td>
<td><xsl:value-of select="deadline"/></td><td><xsl:value-of select="air"/></td>
<td><xsl:value-of select="land1"/></td><td><xsl:value-of select="land2"/></td>
<td><xsl:value-of select="maritime"/></td>
<td><xsl:value-of select="/game/allocations/list/agentTuple[agentID = $agent]/list/taskTuple[taskID = $task]/finishOn"/></td></tr>
</xsl:for-each>
</table>
</xsl:for-each>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
