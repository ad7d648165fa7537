/*
 * Holds one visit as plain public fields, filled in column order by a single constructor. Getters
 * map the app's names onto those fields, and a few mutators change status, clock times, signing,
 * notes and tasks. Screens pass an instance as a Serializable intent extra and reload it from the
 * day's rota file. The list columns are the same ArrayList objects handed to the constructor, so
 * the in-place mutators also change any list the caller still holds.
 */
package com.apps.oneplansoftware.oneplan;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One visit of a day's rota: the 62 columns that MainRota builds from sendToApp.php and that
 * OnePlanStorage writes to and reads from "rota<yyyy-MM-dd>.txt". Columns 3, 7, 8, 25, 38, 39, 41
 * and 42 are lists; the others are strings.
 */
public class RotaEntry implements Serializable {
    /**
     * These are the 54 string columns. Being public, they can be read or written directly, not
     * only through the getters.
     */
    public String date, clientName, serviceTitle, stime, etime, gender, house, ad2, ad3, post,
            county, area, imagePath, callType, linkupName, linkupTel, nfcTagId, rotaId, status,
            carePlanTitle, carePlanReadStatus, carePlanId, allergies, isSigned, doctorName,
            doctorTel, keySafe, doctorTel2, doctorTelEmergency, doctorAdd, doctorPost, religion,
            atime, dtime, clientTel, clientId, language, dob, breakMinutes, companyQr, pharmacyName,
            pharmacyTel, pharmacyTel2, pharmacyTelEmergency, pharmacyAdd, pharmacyPost, medLocation,
            nokName, nokAdd, nokRel, nokTel, nokTel2, buttonClock, doorCancel;
    /**
     * The eight list columns, each a list of String[] rows whose layout depends on the list; the
     * medication rows follow the layout read by MedicationChartAdapter.
     */
    public ArrayList<String[]> medication, historyNotes, serviceNotes, riskAs, prn, tasks,
            medHistory, adminTypes;

    /**
     * Parameters follow the column order exactly: date is column 0, medication 3, rotaId 20, prn
     * 38 and doorCancel 61. Swapping two arguments of the same type compiles but puts data in the
     * wrong field.
     */
    public RotaEntry(String date, String clientName, String serviceTitle, ArrayList<String[]> medication,
                     String stime, String etime, String gender, ArrayList<String[]> historyNotes,
                     ArrayList<String[]> serviceNotes, String house, String ad2, String ad3, String post,
                     String county, String area, String imagePath, String callType, String linkupName,
                     String linkupTel, String nfcTagId, String rotaId, String status, String carePlanTitle,
                     String carePlanReadStatus, String carePlanId, ArrayList<String[]> riskAs, String allergies,
                     String isSigned, String doctorName, String doctorTel, String keySafe, String doctorTel2,
                     String doctorTelEmergency, String doctorAdd, String doctorPost, String religion,
                     String atime, String dtime, ArrayList<String[]> prn, ArrayList<String[]> tasks,
                     String clientTel, ArrayList<String[]> medHistory, ArrayList<String[]> adminTypes,
                     String clientId, String language, String dob, String breakMinutes, String companyQr,
                     String pharmacyName, String pharmacyTel, String pharmacyTel2, String pharmacyTelEmergency,
                     String pharmacyAdd, String pharmacyPost, String medLocation, String nokName, String nokAdd,
                     String nokRel, String nokTel, String nokTel2, String buttonClock, String doorCancel) {
        this.date = date;
        this.clientName = clientName;
        this.serviceTitle = serviceTitle;
        // Lists are stored as given, not copied.
        this.medication = medication;
        this.stime = stime;
        this.etime = etime;
        this.gender = gender;
        this.historyNotes = historyNotes;
        this.serviceNotes = serviceNotes;
        this.house = house;
        this.ad2 = ad2;
        this.ad3 = ad3;
        this.post = post;
        this.county = county;
        this.area = area;
        this.imagePath = imagePath;
        this.callType = callType;
        this.linkupName = linkupName;
        this.linkupTel = linkupTel;
        this.nfcTagId = nfcTagId;
        this.rotaId = rotaId;
        this.status = status;
        this.carePlanTitle = carePlanTitle;
        this.carePlanReadStatus = carePlanReadStatus;
        this.carePlanId = carePlanId;
        this.riskAs = riskAs;
        this.allergies = allergies;
        this.isSigned = isSigned;
        this.doctorName = doctorName;
        this.doctorTel = doctorTel;
        this.keySafe = keySafe;
        this.doctorTel2 = doctorTel2;
        this.doctorTelEmergency = doctorTelEmergency;
        this.doctorAdd = doctorAdd;
        this.doctorPost = doctorPost;
        this.religion = religion;
        this.atime = atime;
        this.dtime = dtime;
        this.prn = prn;
        this.tasks = tasks;
        this.clientTel = clientTel;
        this.medHistory = medHistory;
        this.adminTypes = adminTypes;
        this.clientId = clientId;
        this.language = language;
        this.dob = dob;
        this.breakMinutes = breakMinutes;
        this.companyQr = companyQr;
        this.pharmacyName = pharmacyName;
        this.pharmacyTel = pharmacyTel;
        this.pharmacyTel2 = pharmacyTel2;
        this.pharmacyTelEmergency = pharmacyTelEmergency;
        this.pharmacyAdd = pharmacyAdd;
        this.pharmacyPost = pharmacyPost;
        this.medLocation = medLocation;
        this.nokName = nokName;
        this.nokAdd = nokAdd;
        this.nokRel = nokRel;
        this.nokTel = nokTel;
        this.nokTel2 = nokTel2;
        this.buttonClock = buttonClock;
        this.doorCancel = doorCancel;
    }

    /**
     * The date doubles as the rota file id; FirstPageFragment builds "rota" + date + ".txt" from
     * it to reload the visit.
     */
    public String getRotaFileId() { return date; }
    public String getClientName() { return clientName; }
    public String getServiceName() { return serviceTitle; }
    public ArrayList<String[]> getMedications() { return medication; }
    public String getStartTime() { return stime; }
    public String getEndTime() { return etime; }
    public String getGender() { return gender; }
    public ArrayList<String[]> getHistoryNotes() { return historyNotes; }
    public ArrayList<String[]> getNotes() { return serviceNotes; }
    public String getAddressLine1() { return house; }
    public String getAddressLine2() { return post; }
    public String getAddressLine3() { return county; }
    public String getAddressLine4() { return area; }
    public String getCallType() { return callType; }
    public String getLinkupName() { return linkupName; }
    public String getLinkupTel() { return linkupTel; }
    /**
     * The visit code is the nfcTagId column.
     */
    public String getVisitCode() { return nfcTagId; }
    public String getRotaId() { return rotaId; }
    public String getStatus() { return status; }
    public ArrayList<String[]> getRisks() { return riskAs; }
    public String getAllergies() { return allergies; }
    public String getDoctorName() { return doctorName; }
    public String getDoctorTel1() { return doctorTel; }
    public String getKeySafe() { return keySafe; }
    public String getDoctorTel2() { return doctorTel2; }
    public String getDoctorEmergencyTel() { return doctorTelEmergency; }
    public String getDoctorAddressLine1() { return doctorAdd; }
    public String getDoctorAddressLine2() { return doctorPost; }
    public String getReligion() { return religion; }
    public String getClockInTime() { return atime; }
    public String getClockOutTime() { return dtime; }
    public ArrayList<String[]> getPrnCharts() { return prn; }
    public ArrayList<String[]> getTasks() { return tasks; }
    public String getClientTel() { return clientTel; }
    public ArrayList<String[]> getMedicationHistory() { return medHistory; }
    public ArrayList<String[]> getAdminTypes() { return adminTypes; }
    public String getClientId() { return clientId; }
    public String getLanguage() { return language; }
    public String getDob() { return dob; }
    public String getBreakMinutes() { return breakMinutes; }
    /**
     * The QR scan flag is the companyQr column.
     */
    public String getQrScanFlag() { return companyQr; }
    public String getPharmacyName() { return pharmacyName; }
    public String getPharmacyTel1() { return pharmacyTel; }
    public String getPharmacyTel2() { return pharmacyTel2; }
    public String getPharmacyEmergencyTel() { return pharmacyTelEmergency; }
    public String getPharmacyAddressLine1() { return pharmacyAdd; }
    public String getPharmacyAddressLine2() { return pharmacyPost; }
    public String getNextOfKinName() { return nokName; }
    public String getNextOfKinAddress() { return nokAdd; }
    public String getNextOfKinRelation() { return nokRel; }
    public String getNextOfKinTel1() { return nokTel; }
    public String getNextOfKinTel2() { return nokTel2; }
    public String getButtonClockFlag() { return buttonClock; }
    public String getDoorCancelFlag() { return doorCancel; }

    public void setRotaStatus(String status) { this.status = status; }

    /**
     * Clock times are stored as given, with no format check.
     */
    public void setClockInTime(String time) { atime = time; }

    public void setClockOutTime(String time) { dtime = time; }

    // A PRN medication was signed
    public void setSigned(String signed) { isSigned = signed; }

    // Marks medication row index signed
    public void setMedicationSigned(String signed, int index) {
        // Both the signed flag [4] and the admin status [8] get the value. With "1",
        // MedicationChartAdapter.isSigned is true from either column; with "0" it is false. The
        // row needs at least 9 entries and index must lie inside the list, otherwise an exception
        // is thrown.
        medication.get(index)[4] = signed;
        medication.get(index)[8] = signed;
    }

    // Appends a note, replacing the "No Notes" placeholder
    public void addNote(String author, String note, String datetime, String flag) {
        // Only the first row is checked for the placeholder, and an empty list skips the clear.
        // Example: [["No Notes", ...]] becomes a single row [author, note, datetime, flag].
        if (serviceNotes.size() > 0 && serviceNotes.get(0)[0].equals("No Notes")) {
            serviceNotes.clear();
        }
        // New notes go at the end of the list, in the four-entry layout.
        serviceNotes.add(new String[]{author, note, datetime, flag});
    }

    // Sets the status of the task whose id is taskId
    public void setTaskStatus(String status, String taskId) {
        // The loop does not stop at the first match, so every task that shares the id gets the
        // status. No match leaves the list unchanged.
        for (int i = 0; i < tasks.size(); i++) {
            // Task rows hold the id at [2] and the status at [3].
            if (tasks.get(i)[2].equals(taskId)) {
                tasks.get(i)[3] = status;
            }
        }
    }
}
