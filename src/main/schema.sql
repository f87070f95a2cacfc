-- Tables and columns that the collector module's SQL and its stand-ins use (MariaDB).

CREATE TABLE devices (
  DeviceId INT NOT NULL PRIMARY KEY,
  parentDeviceId INT NOT NULL DEFAULT 0,
  deviceIPAddress VARCHAR(255),
  rmagentport INT,
  password VARCHAR(255),
  sslEnabled INT NOT NULL DEFAULT 0,
  agentVersion VARCHAR(64),
  HostOS VARCHAR(128),
  Active INT NOT NULL DEFAULT 1,
  Retire INT NOT NULL DEFAULT 0,
  LastCollectTime BIGINT
);

CREATE TABLE agent_types (
  agenttypeid INT NOT NULL PRIMARY KEY,
  agentname VARCHAR(128),
  rtutypeid INT NOT NULL DEFAULT 0,
  collectionmodeid INT NOT NULL DEFAULT 1
);

CREATE TABLE device_to_agent_types (
  deviceid INT NOT NULL,
  agenttypeid INT NOT NULL,
  PRIMARY KEY (deviceid, agenttypeid)
);

CREATE TABLE collection_list (
  deviceIPAddress VARCHAR(255) NOT NULL PRIMARY KEY,
  DeviceId INT NOT NULL,
  priority INT NOT NULL DEFAULT 5,
  time BIGINT
);

CREATE TABLE ent_san_storage_current (
  deviceId INT NOT NULL PRIMARY KEY,
  serialNumber VARCHAR(128),
  numberOfDisks INT NOT NULL DEFAULT 0
);

CREATE TABLE server_setup_parameters (
  name VARCHAR(128) NOT NULL PRIMARY KEY,
  value VARCHAR(255)
);
