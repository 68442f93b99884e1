$Lang["button"] = {
    "done": "Done"
};
$Lang["lang"] = {
    "folderEmpty": "This folder is empty"
};
$Lang["text"] = {
    "loading": "Loading..."
};
$Lang["fileUploader"] = {
    "transfer": "Transferring",
    "waitingToTransfer": "Waiting to transfer"
};
$Lang["common"] = {
    "files": "files"
};
$Lang["webDav"] = {
    "actionsMenu": {
        "file": "file"
    }
};
