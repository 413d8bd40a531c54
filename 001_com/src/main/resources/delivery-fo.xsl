<?xml version="1.0" encoding="UTF-8"?>
<!-- XSL-FO of the delivery document that DeliveryInfo marshals (docroot: cusinfo, then blocks of header,
     text, textbr, code and actblock), rendered to PDF with FOP. Elements are matched by local name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">

  <xsl:template match="/">
    <fo:root>
      <fo:layout-master-set>
        <fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm"
            margin-top="1.5cm" margin-bottom="1.5cm" margin-left="2cm" margin-right="2cm">
          <fo:region-body margin-bottom="1cm"/>
          <fo:region-after extent="0.8cm"/>
        </fo:simple-page-master>
      </fo:layout-master-set>
      <fo:page-sequence master-reference="A4">
        <fo:static-content flow-name="xsl-region-after">
          <fo:block font-family="Helvetica" font-size="8pt" text-align="end">Page <fo:page-number/></fo:block>
        </fo:static-content>
        <fo:flow flow-name="xsl-region-body">
          <xsl:apply-templates select="*[local-name()='docroot']"/>
        </fo:flow>
      </fo:page-sequence>
    </fo:root>
  </xsl:template>

  <xsl:template match="*[local-name()='docroot']">
    <fo:block font-family="Helvetica" font-size="18pt" font-weight="bold" space-after="12pt">
      Delivery <xsl:value-of select="*[local-name()='cusinfo']/*[local-name()='spname']"/>
    </fo:block>
    <xsl:apply-templates select="*[local-name()='cusinfo']"/>
    <xsl:apply-templates select="*[local-name()='block']"/>
  </xsl:template>

  <xsl:template match="*[local-name()='cusinfo']">
    <fo:table table-layout="fixed" space-after="12pt" font-family="Helvetica" font-size="10pt">
      <fo:table-column column-width="5cm"/>
      <fo:table-column column-width="12cm"/>
      <fo:table-body>
        <xsl:call-template name="row"><xsl:with-param name="label">Customer</xsl:with-param><xsl:with-param name="value" select="*[local-name()='name']"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Responsible</xsl:with-param><xsl:with-param name="value" select="*[local-name()='resp']"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Delivery date</xsl:with-param><xsl:with-param name="value" select="*[local-name()='deldate']"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">M3 version</xsl:with-param><xsl:with-param name="value" select="*[local-name()='mvxver']"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Service pack level</xsl:with-param><xsl:with-param name="value" select="*[local-name()='splvl']"/></xsl:call-template>
        <xsl:call-template name="row"><xsl:with-param name="label">Service pack</xsl:with-param><xsl:with-param name="value" select="*[local-name()='spname']"/></xsl:call-template>
      </fo:table-body>
    </fo:table>
  </xsl:template>

  <xsl:template name="row">
    <xsl:param name="label"/>
    <xsl:param name="value"/>
    <fo:table-row>
      <fo:table-cell><fo:block font-weight="bold"><xsl:value-of select="$label"/></fo:block></fo:table-cell>
      <fo:table-cell><fo:block><xsl:value-of select="$value"/></fo:block></fo:table-cell>
    </fo:table-row>
  </xsl:template>

  <xsl:template match="*[local-name()='block']">
    <fo:block font-family="Helvetica" font-size="10pt" space-after="10pt">
      <xsl:apply-templates select="*"/>
    </fo:block>
  </xsl:template>

  <xsl:template match="*[local-name()='header']">
    <fo:block font-size="13pt" font-weight="bold" space-before="6pt" space-after="4pt" keep-with-next="always">
      <xsl:value-of select="."/>
    </fo:block>
  </xsl:template>

  <xsl:template match="*[local-name()='text']">
    <fo:block space-after="4pt"><xsl:value-of select="."/></fo:block>
  </xsl:template>

  <xsl:template match="*[local-name()='textbr']">
    <fo:block><xsl:value-of select="."/></fo:block>
  </xsl:template>

  <xsl:template match="*[local-name()='code']">
    <fo:block font-family="Courier" font-size="8pt"><xsl:value-of select="translate(., ' ', '&#160;')"/></fo:block>
  </xsl:template>

  <xsl:template match="*[local-name()='actblock']">
    <fo:block space-before="4pt">
      <fo:block font-weight="bold"><xsl:value-of select="*[local-name()='acthead']"/></fo:block>
      <xsl:for-each select="*[local-name()='actmbr']">
        <fo:block font-family="Courier" font-size="8pt" start-indent="1cm"><xsl:value-of select="."/></fo:block>
      </xsl:for-each>
    </fo:block>
  </xsl:template>

  <xsl:template match="*"/>
</xsl:stylesheet>
