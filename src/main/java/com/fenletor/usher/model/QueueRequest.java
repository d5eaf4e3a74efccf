/*
 * Mutable set of values describing one queue ticket request, plus the callbacks and print setting
 * to use when its server response arrives. Each field has a plain getter and setter, and nothing
 * here checks or combines the values. Keeping the ticket fields, the PostWebServiceListener and
 * the print listener consistent is left to the code that fills the object.
 */
package com.fenletor.usher.model;

import com.fenletor.model.inquiryticket.Info;
import com.fenletor.ui.aiaQueue.listener.PrintPostWebServiceListener;

public class QueueRequest {

    /**
     * String fields start as empty strings rather than null, so their getters return "" until a
     * setter runs.
     */
    String id = "";
    /**
     * Stays -1 until setTicketColumn runs.
     */
    int ticketColumn = -1;
    String ppl = "";
    String tel = "";
    String specialRequestString = "";
    String category = "";
    String ticketNo = "";
    String status = "";
    String updatePpl = "";
    String fastpass = "";
    String ivrs = "";

    /**
     * The three object fields start null and printOnResponse starts false; the getters return
     * these values until the matching setter runs.
     */
    PostWebServiceListener listener = null;

    Info info = null;
    boolean printOnResponse = false;
    PrintPostWebServiceListener aiAPrintWebServiceListener = null;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getTicketColumn() {
        return ticketColumn;
    }

    public void setTicketColumn(int ticketColumn) {
        this.ticketColumn = ticketColumn;
    }

    public String getPpl() {
        return ppl;
    }

    public void setPpl(String ppl) {
        this.ppl = ppl;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getSpecialRequestString() {
        return specialRequestString;
    }

    public void setSpecialRequestString(String specialRequestString) {
        this.specialRequestString = specialRequestString;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUpdatePpl() {
        return updatePpl;
    }

    public void setUpdatePpl(String updatePpl) {
        this.updatePpl = updatePpl;
    }

    public String getFastpass() {
        return fastpass;
    }

    public void setFastpass(String fastpass) {
        this.fastpass = fastpass;
    }

    public PostWebServiceListener getPostWebServiceListener() {
        return listener;
    }

    public void setPostWebServiceListener(PostWebServiceListener listener) {
        this.listener = listener;
    }

    public String getIvrs() {
        return ivrs;
    }

    public void setIvrs(String ivrs) {
        this.ivrs = ivrs;
    }

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public boolean isPrintOnResponse() {
        return printOnResponse;
    }

    public void setPrintOnResponse(boolean printOnResponse) {
        this.printOnResponse = printOnResponse;
    }

    public PrintPostWebServiceListener getAiAPrintWebServiceListener() {
        return aiAPrintWebServiceListener;
    }

    public void setAiAPrintWebServiceListener(PrintPostWebServiceListener aiAPrintWebServiceListener) {
        this.aiAPrintWebServiceListener = aiAPrintWebServiceListener;
    }
}
