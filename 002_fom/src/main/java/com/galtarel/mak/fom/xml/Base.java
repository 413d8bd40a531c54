/*
 * Marks BaseType content as a JAXB root element by also extending Element.
 */
package com.galtarel.mak.fom.xml;

import javax.xml.bind.Element;

public interface Base
    extends Element, BaseType
{


}
