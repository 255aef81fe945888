CREATE TABLE responsible (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    nis TEXT,
    title TEXT,
    socialProgram TEXT,
    status TEXT,
    history TEXT,
    totalBeneficiary INTEGER,
    timeUpdate INTEGER,
    timeLastOn INTEGER,
    timeLastNotification INTEGER
);

CREATE TABLE beneficiary (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    responsibleId INTEGER,
    title TEXT,
    birthdate TEXT,
    status TEXT,
    city TEXT,
    state TEXT
);
