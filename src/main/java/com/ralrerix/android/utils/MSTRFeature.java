/*
 * Names feature switches, such as screenshots, email, printing, copy-paste and camera access, as
 * enum constants.
 */
package com.ralrerix.android.utils;

public enum MSTRFeature {
    DisablePreventDataLeakage,
    ScreenShot,
    Email,
    Annotation,
    HttpFileStream,
    SendFile,
    OpenIn,
    Collaboration,
    UsherAuthentication,
    Print,
    CopyPaste,
    CameraAccess,
    LocationServices,
    CertificateServer,
    SaveToPhotos,
    ApplyUrl,
    ExternalUrl,
    LinkDrill
 }
