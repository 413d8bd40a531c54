package com.galtarel.mak.ui.editors.outinterface.model;

import com.galtarel.mak.fom.xml.PageRecordFormatType;
import com.galtarel.mak.fom.xml.PageType;
import com.galtarel.mak.fom.xml.RecordFormatType;
import com.galtarel.mak.fom.xml.impl.PageTypeImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A validator for the OUT model
 *
 */
public class OutModelValidator {

    private OutModelManager m_outModelManager;

    public OutModelValidator(OutModelManager outModelManager) {
        m_outModelManager = outModelManager;
    }

    /**
     * @return A list of records without any fields
     */
    public final List getEmptyRecordFormats() {
        List emptyRecordFormats = new ArrayList();
        Iterator recordFormats = m_outModelManager.getBase().getOutDatas().getOutData()
                .getRecordFormats().getRecordFormat().iterator();
        while (recordFormats.hasNext()) {
            RecordFormatType rec = (RecordFormatType) recordFormats.next();
            // A record counts as empty when its field list has no entries. With no records at all,
            // the result is an empty list.
            if (rec.getFields().getField().isEmpty()) {
                emptyRecordFormats.add(rec);
            }
        }
        return emptyRecordFormats;
    }

    /**
     * Checks that a page exists for a record with a specific name
     *
     * @param recordFormat The record to check
     * @return A new page if none was found, otherwise null
     */
    public final PageType checkPage(RecordFormatType recordFormat) {
        PageType page;

        // Only records of type "Header" get a page. For any other type this returns null, the same
        // result as when a page already exists, so null does not prove that a page exists.
        if (recordFormat.getRecordFormattype().equals("Header")) {
            String recordName = recordFormat.getName();

            // The new page takes the record's name, so a second call for the same record finds
            // that page and adds nothing.
            if (m_outModelManager.getPageByName(recordName) == null) {
                page = new PageTypeImpl();

                page.setName(recordName);
                m_outModelManager.getBase().getOutDatas().getOutData().getPages().getPage()
                        .add(page);
                m_outModelManager.keepLog("Add page", page.getName());
                // add pagerecordformats
                m_outModelManager.createPageRecordFormatForRecordFormat(recordFormat, page);

                return page;
            }
        }
        return null;
    }

    /**
     * Checks if an out interface contains at least one header record
     *
     * @return True if there is a header record otherwise false
     */
    public final boolean checkHasHeader() {
        RecordFormatType rec;
        Iterator recordFormats = m_outModelManager.getBase().getOutDatas().getOutData()
                .getRecordFormats().getRecordFormat().iterator();
        while (recordFormats.hasNext()) {
            rec = (RecordFormatType) recordFormats.next();
            if (rec.getRecordFormattype().equals("Header")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that every out page has at least one header record assigned
     *
     * @return The names of the pages without a header record, each followed by a space;
     *         empty if all pages are OK
     */
    public final String checkPages() {
        PageType page;
        PageRecordFormatType pageRecordFormat;
        RecordFormatType record;
        StringBuffer brokenPages = new StringBuffer();

        Iterator pages = m_outModelManager.getBase().getOutDatas().getOutData().getPages().getPage()
                .iterator();
        while (pages.hasNext()) {
            page = (PageType) pages.next();
            // check for at least one header recordformat
            Iterator pageRecordFormats = page.getPageRecordFormat().iterator();
            boolean pageOk = false;
            while (pageRecordFormats.hasNext()) {
                pageRecordFormat = (PageRecordFormatType) pageRecordFormats.next();
                // lookup record
                record = m_outModelManager.getRecordByName(pageRecordFormat.getName());
                // A page record format whose name matches no record yields null here and does not
                // count as a header.
                if ((record != null) && record.getRecordFormattype().equals("Header")) {
                    pageOk = true;
                    break;
                }
            }
            if (!pageOk) {
                // Each broken page is followed by a space. For example, pages "P1" and "P2" give
                // "P1 P2 ", so callers should trim before showing or comparing.
                brokenPages.append(page.getName()).append(" ");
            }
        }
        return brokenPages.toString();
    }

    /**
     * Checks if it is okay to paste a node with the given name under parent
     *
     * @param parent The target parent node
     * @param name The name of the node to paste
     * @return true if paste is allowed otherwise false
     */
    public final boolean allowPaste(Object parent, String name) {
        List children = m_outModelManager.getChildren(parent);
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            // The match is case-sensitive and covers every child of the parent. Pasting back under
            // the node's own parent is therefore refused.
            if (OutModelManager.getName(iter.next()).equals(name)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkDup(String name, Object checkNode) {
        // The name must be non-null; a null name throws here.
        if (name.equals(OutModelManager.getName(checkNode))) {
            return true;
        }
        return false;
    }

    /**
     * Checks if there is duplicate of the node
     *
     * @param node The node that is going to be renamed
     * @param name The new name
     * @return true if a sibling already has the new name
     */
    public final boolean checkDup(Object node, String name) {
        List siblings = m_outModelManager.getSiblings(node);
        for (int i = 0; i < siblings.size(); i++) {
            // Siblings are compared by identity, so renaming a node to its current name is not
            // reported as a duplicate.
            if (siblings.get(i) != node) {
                if (checkDup(name, siblings.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

}
