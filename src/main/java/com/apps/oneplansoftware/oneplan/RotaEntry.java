package com.apps.oneplansoftware.oneplan;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One visit of a day's rota: the 62 columns that MainRota builds from sendToApp.php and that
 * OnePlanStorage writes to and reads from "rota<yyyy-MM-dd>.txt". Columns 3, 7, 8, 25, 38, 39, 41
 * and 42 are lists; the others are strings.
 */
public class RotaEntry implements Serializable {
    public String column0, column1, column2, column4, column5, column6, column9, column10, column11,
            column12, column13, column14, column15, column16, column17, column18, column19, column20,
            column21, column22, column23, column24, column26, column27, column28, column29, column30,
            column31, column32, column33, column34, column35, column36, column37, column40, column43,
            column44, column45, column46, column47, column48, column49, column50, column51, column52,
            column53, column54, column55, column56, column57, column58, column59, column60, column61;
    // 3 medication, 7 history notes, 8 service notes, 25 risk assessments, 38 prn, 39 tasks,
    // 41 medication history, 42 medication admin types
    public ArrayList<String[]> divFields, customChecklist, templateChecklist, actions, tags, values, requests, filterItems;
    // "1" is a single call, "2" a linkup call (column 16)
    public String carerCount;

    public RotaEntry(String date, String clientName, String serviceTitle, ArrayList<String[]> medication,
                     String stime, String etime, String gender, ArrayList<String[]> historyNotes,
                     ArrayList<String[]> serviceNotes, String house, String ad2, String ad3, String city,
                     String postcode, String country, String imagePath, String link, String linkupName,
                     String linkupTel, String nfcTagId, String rotaId, String status, String carePlanTitle,
                     String carePlanReadStatus, String carePlanId, ArrayList<String[]> riskAs, String allergies,
                     String isSigned, String doctorName, String doctorTel, String keySafe, String doctorTel2,
                     String doctorTelEmergency, String doctorAdd, String doctorPost, String religion,
                     String atime, String dtime, ArrayList<String[]> prn, ArrayList<String[]> tasks,
                     String clientTel, ArrayList<String[]> medHistory, ArrayList<String[]> medList,
                     String clientId, String language, String dob, String breakMinutes, String companyQr,
                     String pharmacyName, String pharmacyTel, String pharmacyTel2, String pharmacyTelEmergency,
                     String pharmacyAdd, String pharmacyPost, String medLocation, String nokName, String nokAdd,
                     String nokRel, String nokTel, String nokTel2, String buttonClock, String doorCancel) {
        column0 = date;
        column1 = clientName;
        column2 = serviceTitle;
        divFields = medication;
        column4 = stime;
        column5 = etime;
        column6 = gender;
        customChecklist = historyNotes;
        templateChecklist = serviceNotes;
        column9 = house;
        column10 = ad2;
        column11 = ad3;
        column12 = city;
        column13 = postcode;
        column14 = country;
        column15 = imagePath;
        column16 = link;
        carerCount = link;
        column17 = linkupName;
        column18 = linkupTel;
        column19 = nfcTagId;
        column20 = rotaId;
        column21 = status;
        column22 = carePlanTitle;
        column23 = carePlanReadStatus;
        column24 = carePlanId;
        actions = riskAs;
        column26 = allergies;
        column27 = isSigned;
        column28 = doctorName;
        column29 = doctorTel;
        column30 = keySafe;
        column31 = doctorTel2;
        column32 = doctorTelEmergency;
        column33 = doctorAdd;
        column34 = doctorPost;
        column35 = religion;
        column36 = atime;
        column37 = dtime;
        tags = prn;
        values = tasks;
        column40 = clientTel;
        requests = medHistory;
        filterItems = medList;
        column43 = clientId;
        column44 = language;
        column45 = dob;
        column46 = breakMinutes;
        column47 = companyQr;
        column48 = pharmacyName;
        column49 = pharmacyTel;
        column50 = pharmacyTel2;
        column51 = pharmacyTelEmergency;
        column52 = pharmacyAdd;
        column53 = pharmacyPost;
        column54 = medLocation;
        column55 = nokName;
        column56 = nokAdd;
        column57 = nokRel;
        column58 = nokTel;
        column59 = nokTel2;
        column60 = buttonClock;
        column61 = doorCancel;
    }

    public String getRotaFileId() { return column0; }
    public String getClientName() { return column1; }
    public String getServiceName() { return column2; }
    public ArrayList<String[]> getMedications() { return divFields; }
    public String getStartTime() { return column4; }
    public String getEndTime() { return column5; }
    public String getGender() { return column6; }
    public ArrayList<String[]> getHistoryNotes() { return customChecklist; }
    public ArrayList<String[]> getNotes() { return templateChecklist; }
    public String getAddressLine1() { return column9; }
    public String getAddressLine2() { return column12; }
    public String getAddressLine3() { return column13; }
    public String getAddressLine4() { return column14; }
    public String getCallType() { return column16; }
    public String getLinkupName() { return column17; }
    public String getLinkupTel() { return column18; }
    public String getVisitCode() { return column19; }
    public String getRotaId() { return column20; }
    public String getStatus() { return column21; }
    public ArrayList<String[]> getRisks() { return actions; }
    public String getAllergies() { return column26; }
    public String getDoctorName() { return column28; }
    public String getDoctorTel1() { return column29; }
    public String getKeySafe() { return column30; }
    public String getDoctorTel2() { return column31; }
    public String getDoctorEmergencyTel() { return column32; }
    public String getDoctorAddressLine1() { return column33; }
    public String getDoctorAddressLine2() { return column34; }
    public String getReligion() { return column35; }
    public String getClockInTime() { return column36; }
    public String getClockOutTime() { return column37; }
    public ArrayList<String[]> getPrnCharts() { return tags; }
    public ArrayList<String[]> getTasks() { return values; }
    public String getClientTel() { return column40; }
    public ArrayList<String[]> getMedicationHistory() { return requests; }
    public ArrayList<String[]> getMarCharts() { return filterItems; }
    public String getClientId() { return column43; }
    public String getLanguage() { return column44; }
    public String getDob() { return column45; }
    public String getBreakMinutes() { return column46; }
    public String getQrScanFlag() { return column47; }
    public String getPharmacyName() { return column48; }
    public String getPharmacyTel1() { return column49; }
    public String getPharmacyTel2() { return column50; }
    public String getPharmacyEmergencyTel() { return column51; }
    public String getPharmacyAddressLine1() { return column52; }
    public String getPharmacyAddressLine2() { return column53; }
    public String getNextOfKinName() { return column55; }
    public String getNextOfKinAddress() { return column56; }
    public String getNextOfKinRelation() { return column57; }
    public String getNextOfKinTel1() { return column58; }
    public String getNextOfKinTel2() { return column59; }
    public String getButtonClockFlag() { return column60; }
    public String getDoorCancelFlag() { return column61; }

    public void setRotaStatus(String status) { column21 = status; }

    public void setClockInTime(String time) { column36 = time; }

    public void setClockOutTime(String time) { column37 = time; }

    // A PRN medication was signed
    public void setSigned(String signed) { column27 = signed; }

    // Marks medication row index signed
    public void setMedicationSigned(String signed, int index) {
        divFields.get(index)[4] = signed;
        divFields.get(index)[8] = signed;
    }

    // Appends a note, replacing the "No Notes" placeholder
    public void addNote(String author, String note, String datetime, String flag) {
        if (templateChecklist.size() > 0 && templateChecklist.get(0)[0].equals("No Notes")) {
            templateChecklist.clear();
        }
        templateChecklist.add(new String[]{author, note, datetime, flag});
    }

    // Sets the status of the task whose id is taskId
    public void setTaskStatus(String status, String taskId) {
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i)[2].equals(taskId)) {
                values.get(i)[3] = status;
            }
        }
    }
}
